/*
 * Draws a line as a filled rectangle, its length by its stroke width, rotated about the centre of
 * its content box. The box is the axis-aligned bounding box of that rotated rectangle. Both sizes
 * use the horizontal dpi, so the measured box and the drawn rectangle agree.
 */
package com.lvrenyang.label;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * A straight line, its length and stroke width in mm, turned by its degree from the horizontal.
 * Colour 0 is white, 1 black.
 */
public class DSItemLine extends DSItemView {
	private double mmLineLength = 20, mmLineWidth = 0.5;
	private int nLineColor = 1, nDegree = 0;

	DSItemLine(DSLabelView labelView) {
		super(labelView);
	}

	@Override
	public DSItemType getItemType() {
		return DSItemType.LINE;
	}

	public double getLineLength() {
		return mmLineLength;
	}

	public void setLineLength(double lineLength) {
		mmLineLength = lineLength;
		changed();
	}

	public double getLineWidth() {
		return mmLineWidth;
	}

	public void setLineWidth(double lineWidth) {
		mmLineWidth = lineWidth;
		changed();
	}

	public int getLineColor() {
		return nLineColor;
	}

	public void setLineColor(int lineColor) {
		nLineColor = lineColor;
		changed();
	}

	public int getDegree() {
		return nDegree;
	}

	public void setDegree(int degree) {
		nDegree = degree;
		changed();
	}

	@Override
	int getContentWidth() {
		double a = Math.toRadians(nDegree);
		// The bounding width is length × |cos| + width × |sin|. For example, 20 mm by 0.5 mm at
		// 203 dpi is 160 by 4 dots, which gives 160 at 0 degrees and ceil(164 × 0.7071) = 116 at
		// 45 degrees.
		return (int) Math.ceil(mLabelView.dotsW(mmLineLength) * Math.abs(Math.cos(a)) + mLabelView.dotsW(mmLineWidth) * Math.abs(Math.sin(a)));
	}

	@Override
	int getContentHeight() {
		double a = Math.toRadians(nDegree);
		return (int) Math.ceil(mLabelView.dotsW(mmLineLength) * Math.abs(Math.sin(a)) + mLabelView.dotsW(mmLineWidth) * Math.abs(Math.cos(a)));
	}

	@Override
	void drawContent(Canvas canvas, Paint paint) {
		float length = mLabelView.dotsW(mmLineLength), width = mLabelView.dotsW(mmLineWidth);
		paint.setColor(nLineColor == 0 ? Color.WHITE : Color.BLACK);
		// Moving the origin to the box centre lets the rectangle be drawn centred on it, so any
		// turn stays inside the box.
		canvas.translate(getContentWidth() / 2f, getContentHeight() / 2f);
		// The degree turns the line counter-clockwise; the canvas turns clockwise.
		canvas.rotate(-nDegree);
		// drawItem's paint keeps the default fill style, so the rectangle is solid.
		canvas.drawRect(-length / 2, -width / 2, length / 2, width / 2, paint);
	}

	@Override
	void writeAttributes(XmlSerializer s) throws IOException {
		attribute(s, "lineLength", mmLineLength);
		attribute(s, "lineWidth", mmLineWidth);
		attribute(s, "lineColor", nLineColor);
		attribute(s, "degree", nDegree);
	}

	@Override
	void readAttributes(XmlPullParser p) {
		mmLineLength = doubleAttribute(p, "lineLength");
		mmLineWidth = doubleAttribute(p, "lineWidth");
		nLineColor = intAttribute(p, "lineColor");
		nDegree = intAttribute(p, "degree");
	}
}
