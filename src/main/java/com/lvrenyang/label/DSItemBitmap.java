/*
 * Holds a decoded picture and stretches it to its mm size in dots, times the integer scales. The
 * constructor sets the mm size so that dotsW and dotsH give back the pixel count. drawContent
 * scales the whole bitmap into the content rectangle. Saving stores the pixels as PNG inside the
 * XML, so a page that is read back needs no other file.
 */
package com.lvrenyang.label;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A picture, drawn at its size in mm times its width and height scales (1 to 4). A new picture
 * starts at its pixel size, one pixel a dot. On the white page its dark pixels print dark.
 */
public class DSItemBitmap extends DSItemView {
	private Bitmap mBitmap;
	private double mmImgWidth, mmImgHeight;
	private int nWidthScale = 1, nHeightScale = 1;

	DSItemBitmap(DSLabelView labelView, Bitmap bitmap) {
		super(labelView);
		mBitmap = bitmap;
		// 200 px at 203 dpi gives 25.02 mm, and dotsW(25.02) rounds back to 200 dots, so a new
		// picture prints one pixel per dot.
		mmImgWidth = bitmap.getWidth() * 25.4 / labelView.getPageDpiW();
		mmImgHeight = bitmap.getHeight() * 25.4 / labelView.getPageDpiH();
	}

	@Override
	public DSItemType getItemType() {
		return DSItemType.BITMAP;
	}

	public double getImgWidth() {
		return mmImgWidth;
	}

	public void setImgWidth(double imgWidth) {
		mmImgWidth = imgWidth;
		changed();
	}

	public double getImgHeight() {
		return mmImgHeight;
	}

	public void setImgHeight(double imgHeight) {
		mmImgHeight = imgHeight;
		changed();
	}

	public int getWidthScale() {
		return nWidthScale;
	}

	public void setWidthScale(int widthScale) {
		nWidthScale = widthScale;
		changed();
	}

	public int getHeightScale() {
		return nHeightScale;
	}

	public void setHeightScale(int heightScale) {
		nHeightScale = heightScale;
		changed();
	}

	@Override
	int getContentWidth() {
		// The scale multiplies after rounding: 25 mm at 203 dpi with scale 2 is 200 × 2 = 400
		// dots.
		return mLabelView.dotsW(mmImgWidth) * nWidthScale;
	}

	@Override
	int getContentHeight() {
		return mLabelView.dotsH(mmImgHeight) * nHeightScale;
	}

	@Override
	void drawContent(Canvas canvas, Paint paint) {
		// A null source rectangle takes the whole bitmap, stretched to fill the content size.
		canvas.drawBitmap(mBitmap, null, new Rect(0, 0, getContentWidth(), getContentHeight()), paint);
	}

	/** The pixels go into the file as Base64 PNG. */
	@Override
	void writeAttributes(XmlSerializer s) throws IOException {
		attribute(s, "imgWidth", mmImgWidth);
		attribute(s, "imgHeight", mmImgHeight);
		attribute(s, "widthScale", nWidthScale);
		attribute(s, "heightScale", nHeightScale);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect and the pixels come back exactly.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		// NO_WRAP keeps the Base64 on one line inside the attribute, and the DEFAULT decode in
		// readAttributes accepts it.
		attribute(s, "png", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
	}

	@Override
	void readAttributes(XmlPullParser p) {
		byte[] png = Base64.decode(p.getAttributeValue(null, "png"), Base64.DEFAULT);
		mBitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The picture is checked before the sizes are read, and this exception ends
		// DSLabelView.read with its page left as it was.
		if (mBitmap == null)
			throw new IllegalArgumentException("picture does not decode");
		mmImgWidth = doubleAttribute(p, "imgWidth");
		mmImgHeight = doubleAttribute(p, "imgHeight");
		nWidthScale = intAttribute(p, "widthScale");
		nHeightScale = intAttribute(p, "heightScale");
	}
}
