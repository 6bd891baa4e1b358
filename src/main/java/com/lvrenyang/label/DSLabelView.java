/*
 * Holds the page size in mm and dpi plus the screen scale, and converts mm to printer dots for
 * every item. It hosts the items as children, laid out at their scaled dot positions over a white
 * sheet. cmdBytes draws the same items again at one pixel per dot to build the raster print
 * command. write and read save and restore the page attributes and the items in child order, which
 * is also their drawing order.
 */
package com.lvrenyang.label;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Xml;
import android.view.ViewGroup;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The label page: a white sheet of mm × dpi / 25.4 printer dots, shown at scale screen pixels per
 * dot, with its items as child views at their positions. It saves and reads itself as XML and
 * gives itself to the printer as one ESC/POS raster bit image.
 */
public class DSLabelView extends ViewGroup {
	private double mmw, mmh, scale;
	private int dpiw, dpih;

	public DSLabelView(Context context) {
		super(context);
		// ViewGroup skips onDraw by default; without this the white sheet is never drawn.
		setWillNotDraw(false);
	}

	/** Width mm, height mm, horizontal dpi, vertical dpi, screen pixels per dot. */
	public void setPageSize(double mmw, double mmh, int dpiw, int dpih, double scale) {
		this.mmw = mmw;
		this.mmh = mmh;
		this.dpiw = dpiw;
		this.dpih = dpih;
		// The fields are set first because setPageScale starts a layout that converts with the new
		// dpi.
		setPageScale(scale);
	}

	public double getPageSizeMmw() {
		return mmw;
	}

	public double getPageSizeMmh() {
		return mmh;
	}

	public int getPageDpiW() {
		return dpiw;
	}

	public int getPageDpiH() {
		return dpih;
	}

	public double getPageScale() {
		return scale;
	}

	public void setPageScale(double scale) {
		this.scale = scale;
		// The items measure themselves by the scale, so each is measured again.
		for (DSItemView item : getPageItems())
			item.forceLayout();
		requestLayout();
		invalidate();
	}

	public void setPageScaleToFitWidth() {
		// Before the first layout the width is 0, which would set scale 0, so the fit is skipped
		// then. A 384-dot page in a 960-pixel view gets scale 2.5.
		if (getWidth() > 0)
			setPageScale((double) getWidth() / dotsW(mmw));
	}

	public void setPageScaleToFitHeight() {
		if (getHeight() > 0)
			setPageScale((double) getHeight() / dotsH(mmh));
	}

	int dotsW(double mm) {
		// Rounds to the nearest dot: 48 mm at 203 dpi is 383.6, so 384 dots.
		return (int) Math.round(mm * dpiw / 25.4);
	}

	int dotsH(double mm) {
		return (int) Math.round(mm * dpih / 25.4);
	}

	public DSItemHardtext addPageItemHardtext(String text) {
		return addPageItem(new DSItemHardtext(this, text));
	}

	public DSItemBarcode addPageItemBarcode(String text) {
		return addPageItem(new DSItemBarcode(this, text));
	}

	public DSItemQrcode addPageItemQrcode(String text) {
		return addPageItem(new DSItemQrcode(this, text));
	}

	public DSItemBitmap addPageItemBitmap(Bitmap bitmap) {
		return addPageItem(new DSItemBitmap(this, bitmap));
	}

	public DSItemLine addPageItemLine() {
		return addPageItem(new DSItemLine(this));
	}

	public DSItemBox addPageItemBox() {
		return addPageItem(new DSItemBox(this));
	}

	private <T extends DSItemView> T addPageItem(T item) {
		addView(item);
		return item;
	}

	/** The items in the order they were added. */
	public List<DSItemView> getPageItems() {
		// Returns a new list on each call, so callers may remove items while going through it.
		// Every child must be a DSItemView, or the cast fails.
		List<DSItemView> items = new ArrayList<DSItemView>();
		for (int i = 0; i < getChildCount(); i++)
			items.add((DSItemView) getChildAt(i));
		return items;
	}

	public void deletePageItem(DSItemView item) {
		removeView(item);
	}

	public void clearPageItems() {
		removeAllViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Items ignore measure specs, so 0 serves here; each takes its size from the page scale.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(0, 0);
		// getDefaultSize takes the parent's size for an exact or at-most spec, and 0 for an
		// unspecified one.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (DSItemView item : getPageItems()) {
			// Converts mm to dots, then dots to pixels: 10 mm at 203 dpi is 80 dots, which at
			// scale 2.5 is pixel 200.
			int x = (int) Math.round(dotsW(item.getItemX()) * scale);
			int y = (int) Math.round(dotsH(item.getItemY()) * scale);
			item.layout(x, y, x + item.getMeasuredWidth(), y + item.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, (float) (dotsW(mmw) * scale), (float) (dotsH(mmh) * scale), paint);
	}

	/**
	 * The page as printer commands: every item drawn at one pixel per dot on a white page, sent as
	 * GS v 0 with the width in bytes and the height in dots, then the rows, eight dots a byte, the
	 * leftmost in the high bit, 1 for a dark dot.
	 */
	public byte[] cmdBytes() {
		// bw rounds up to whole bytes: 384 dots give 48 and 385 give 49, with the last byte's
		// unused low bits staying 0.
		int w = dotsW(mmw), h = dotsH(mmh), bw = (w + 7) / 8;
		Bitmap page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		canvas.drawColor(Color.WHITE);
		for (DSItemView item : getPageItems()) {
			canvas.save();
			canvas.translate(dotsW(item.getItemX()), dotsH(item.getItemY()));
			item.drawItem(canvas);
			canvas.restore();
		}
		int[] pixels = new int[w * h];
		page.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] buf = new byte[8 + bw * h];
		buf[0] = 0x1d;
		buf[1] = 0x76;
		buf[2] = 0x30;
		buf[3] = 0x00;
		// Width bytes and height go low byte first: a height of 300 is sent as 0x2C, then 0x01.
		buf[4] = (byte) bw;
		buf[5] = (byte) (bw >> 8);
		buf[6] = (byte) h;
		buf[7] = (byte) (h >> 8);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = pixels[y * w + x];
				// A dot is dark when alpha is at least 128 and the mean channel is under 128; mid
				// grey 128, 128, 128 sums to 384 and stays white. Dot x = 10 sets bit 0x20 of byte
				// 1 in its row.
				if (Color.alpha(p) >= 128 && Color.red(p) + Color.green(p) + Color.blue(p) < 384)
					buf[8 + y * bw + x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return buf;
	}

	/** Writes the page and its items, in order, as XML. */
	public void write(String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			XmlSerializer s = Xml.newSerializer();
			s.setOutput(out, "UTF-8");
			s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			s.startDocument("UTF-8", null);
			s.startTag(null, "page");
			DSItemView.attribute(s, "mmw", mmw);
			DSItemView.attribute(s, "mmh", mmh);
			DSItemView.attribute(s, "dpiw", dpiw);
			DSItemView.attribute(s, "dpih", dpih);
			DSItemView.attribute(s, "scale", scale);
			// Items are written in child order and read back in that order, so their stacking
			// survives a save.
			for (DSItemView item : getPageItems()) {
				s.startTag(null, "item");
				item.write(s);
				s.endTag(null, "item");
			}
			s.endTag(null, "page");
			s.endDocument();
		} catch (IOException e) {
		}
	}

	/**
	 * Replaces the page and its items with the file's. A file that is missing or not a template
	 * leaves the page as it was.
	 */
	public void read(String path) {
		try (FileInputStream in = new FileInputStream(path)) {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(in, "UTF-8");
			// Skips to the root element; require throws unless it is page.
			p.nextTag();
			p.require(XmlPullParser.START_TAG, null, "page");
			double mmw = DSItemView.doubleAttribute(p, "mmw");
			double mmh = DSItemView.doubleAttribute(p, "mmh");
			int dpiw = DSItemView.intAttribute(p, "dpiw");
			int dpih = DSItemView.intAttribute(p, "dpih");
			double scale = DSItemView.doubleAttribute(p, "scale");
			// Items are built into a list first, so any failure before the end leaves the page
			// untouched.
			List<DSItemView> items = new ArrayList<DSItemView>();
			while (p.nextTag() == XmlPullParser.START_TAG) {
				p.require(XmlPullParser.START_TAG, null, "item");
				DSItemView item;
				// valueOf throws on an unknown name, abandoning the read; default takes BOX.
				switch (DSItemType.valueOf(p.getAttributeValue(null, "type"))) {
				case HARDTEXT:
					item = new DSItemHardtext(this, "");
					break;
				case BARCODE:
					item = new DSItemBarcode(this, "");
					break;
				case QRCODE:
					item = new DSItemQrcode(this, "");
					break;
				case BITMAP:
					item = new DSItemBitmap(this, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
					break;
				case LINE:
					item = new DSItemLine(this);
					break;
				default:
					item = new DSItemBox(this);
					break;
				}
				// read then overwrites every property the constructor set.
				item.read(p);
				items.add(item);
				// Moves to this item's end tag, so the loop's nextTag reaches the next item or the
				// page's end tag.
				p.nextTag();
			}
			clearPageItems();
			// The page is cleared and sized before the items are added, so their first layout uses
			// the file's dpi and scale.
			setPageSize(mmw, mmh, dpiw, dpih, scale);
			for (DSItemView item : items)
				addView(item);
		} catch (Exception e) {
		}
	}
}
