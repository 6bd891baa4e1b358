/*
 * Draws a rectangular outline whose outer edge fills the item's content box exactly. Sizes go from
 * mm to dots through the label view, with the border using the horizontal dpi on all four sides.
 * drawContent sets the stroke style on the paint it is given.
 */
package com.lvrenyang.label;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * The outline of a box, its sizes and border width in mm. Border colour 0 is white, 1 black.
 */
public class DSItemBox extends DSItemView {
	private double mmBoxWidth = 20, mmBoxHeight = 10, mmBorderWidth = 0.5;
	private int nBorderColor = 1;

	DSItemBox(DSLabelView labelView) {
		super(labelView);
	}

	@Override
	public DSItemType getItemType() {
		return DSItemType.BOX;
	}

	public double getBoxWidth() {
		return mmBoxWidth;
	}

	public void setBoxWidth(double boxWidth) {
		mmBoxWidth = boxWidth;
		changed();
	}

	public double getBoxHeight() {
		return mmBoxHeight;
	}

	public void setBoxHeight(double boxHeight) {
		mmBoxHeight = boxHeight;
		changed();
	}

	public double getBorderWidth() {
		return mmBorderWidth;
	}

	public void setBorderWidth(double borderWidth) {
		mmBorderWidth = borderWidth;
		changed();
	}

	public int getBorderColor() {
		return nBorderColor;
	}

	public void setBorderColor(int borderColor) {
		nBorderColor = borderColor;
		changed();
	}

	@Override
	int getContentWidth() {
		return mLabelView.dotsW(mmBoxWidth);
	}

	@Override
	int getContentHeight() {
		return mLabelView.dotsH(mmBoxHeight);
	}

	@Override
	void drawContent(Canvas canvas, Paint paint) {
		float border = mLabelView.dotsW(mmBorderWidth);
		// Any colour other than 0 draws black.
		paint.setColor(nBorderColor == 0 ? Color.WHITE : Color.BLACK);
		// drawItem makes a new paint for each draw, so the stroke style set here does not reach
		// other items.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(border);
		// A stroke is centred on its path, so the rectangle is inset by half the border. For
		// example, 20 × 10 mm at 203 dpi is 160 × 80 dots and a 0.5 mm border is 4 dots, so the
		// rectangle from (2, 2) to (158, 78) paints 0 to 160 across and 0 to 80 down.
		canvas.drawRect(border / 2, border / 2, getContentWidth() - border / 2, getContentHeight() - border / 2, paint);
	}

	@Override
	void writeAttributes(XmlSerializer s) throws IOException {
		attribute(s, "boxWidth", mmBoxWidth);
		attribute(s, "boxHeight", mmBoxHeight);
		attribute(s, "borderWidth", mmBorderWidth);
		attribute(s, "borderColor", nBorderColor);
	}

	@Override
	void readAttributes(XmlPullParser p) {
		mmBoxWidth = doubleAttribute(p, "boxWidth");
		mmBoxHeight = doubleAttribute(p, "boxHeight");
		mmBorderWidth = doubleAttribute(p, "borderWidth");
		nBorderColor = intAttribute(p, "borderColor");
	}
}
