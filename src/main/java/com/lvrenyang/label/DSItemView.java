/*
 * The base of every label item keeps the position in mm, the quarter-turn direction and the
 * checked state, and turns a subclass's unturned content into a turned, scaled view. drawItem is
 * the one drawing path: cmdBytes uses it at one pixel per dot, and onDraw uses it scaled by the
 * page scale. onMeasure uses the same turned size. write and read handle the shared attributes,
 * then call the subclass's own.
 */
package com.lvrenyang.label;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * One item on a label page, a child view of its DSLabelView. Its position is in mm from the page's
 * top-left. It draws itself in printer dots, and on screen the page scale scales it.
 */
public abstract class DSItemView extends View {
	protected final DSLabelView mLabelView;
	private boolean bChecked;
	private double mmx, mmy;
	/** 0 to 3 turn the item by 0, 90, 180 and 270 degrees. */
	protected int nDirection;

	DSItemView(DSLabelView labelView) {
		super(labelView.getContext());
		mLabelView = labelView;
	}

	public abstract DSItemType getItemType();

	/** Width in dots before the turn. */
	abstract int getContentWidth();

	/** Height in dots before the turn. */
	abstract int getContentHeight();

	/** Draws the unturned item at one pixel per dot from (0, 0), with a black paint. */
	abstract void drawContent(Canvas canvas, Paint paint);

	/** Writes the properties that the edit dialog shows as attributes of the item's element. */
	abstract void writeAttributes(XmlSerializer s) throws IOException;

	abstract void readAttributes(XmlPullParser p);

	public boolean isChecked() {
		return bChecked;
	}

	public void setChecked(boolean checked) {
		bChecked = checked;
		invalidate();
	}

	/**
	 * A tap flips the checked state before the OnClickListener runs, which reads the new state.
	 */
	@Override
	public boolean performClick() {
		setChecked(!bChecked);
		return super.performClick();
	}

	public void setItemPosition(double x, double y) {
		mmx = x;
		mmy = y;
		// Only the layout changes here; the parent places the item at its new mm position in
		// onLayout.
		requestLayout();
	}

	double getItemX() {
		return mmx;
	}

	double getItemY() {
		return mmy;
	}

	public int getDirection() {
		return nDirection;
	}

	public void setDirection(int direction) {
		nDirection = direction;
		changed();
	}

	/** Called by every setter that changes the item's size or look. */
	void changed() {
		requestLayout();
		invalidate();
	}

	int getItemWidth() {
		// An odd direction swaps the sizes: a 100 × 24 item at direction 1 or 3 is 24 wide and 100
		// tall.
		return nDirection % 2 == 0 ? getContentWidth() : getContentHeight();
	}

	int getItemHeight() {
		return nDirection % 2 == 0 ? getContentHeight() : getContentWidth();
	}

	/** Draws the turned item at one pixel per dot, its top-left at (0, 0). */
	void drawItem(Canvas canvas) {
		int w = getContentWidth(), h = getContentHeight();
		// save and restore keep the turn from reaching the next item drawn on the same canvas in
		// cmdBytes.
		canvas.save();
		switch (nDirection) {
		// A 90-degree clockwise turn sends (x, y) to (-y, x). Moving right by h then puts the
		// content at 0 to h across and 0 to w down.
		case 1:
			canvas.translate(h, 0);
			break;
		case 2:
			canvas.translate(w, h);
			break;
		// A 270-degree turn sends (x, y) to (y, -x), and moving down by w puts it at 0 to h across
		// and 0 to w down.
		case 3:
			canvas.translate(0, w);
			break;
		}
		canvas.rotate(90 * nDirection);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		drawContent(canvas, paint);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double scale = mLabelView.getPageScale();
		// The measure specs are ignored: a 101-dot item at scale 2.5 is ceil(252.5) = 253 pixels.
		setMeasuredDimension((int) Math.ceil(getItemWidth() * scale), (int) Math.ceil(getItemHeight() * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float scale = (float) mLabelView.getPageScale();
		canvas.save();
		canvas.scale(scale, scale);
		drawItem(canvas);
		canvas.restore();
		// The red frame is drawn after restore, in screen pixels, and only here, so it never
		// reaches cmdBytes.
		if (bChecked) {
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
		}
	}

	void write(XmlSerializer s) throws IOException {
		// The type goes first and only DSLabelView.read reads it, choosing the class before read
		// runs.
		attribute(s, "type", getItemType());
		attribute(s, "x", mmx);
		attribute(s, "y", mmy);
		attribute(s, "direction", nDirection);
		writeAttributes(s);
	}

	void read(XmlPullParser p) {
		mmx = doubleAttribute(p, "x");
		mmy = doubleAttribute(p, "y");
		nDirection = intAttribute(p, "direction");
		readAttributes(p);
	}

	static void attribute(XmlSerializer s, String name, Object value) throws IOException {
		s.attribute(null, name, String.valueOf(value));
	}

	static double doubleAttribute(XmlPullParser p, String name) {
		// A missing attribute gives null, which parseDouble rejects with NullPointerException and
		// parseInt with NumberFormatException. Either one ends DSLabelView.read with no change to
		// the page.
		return Double.parseDouble(p.getAttributeValue(null, name));
	}

	static int intAttribute(XmlPullParser p, String name) {
		return Integer.parseInt(p.getAttributeValue(null, name));
	}
}
