/*
 * Draws one line of text at a fixed 24-pixel size, then stretches it by the integer scales with a
 * canvas scale. The content box is the measured text width times the width scale, by 24 times the
 * height scale.
 */
package com.lvrenyang.label;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * A line of text, 24 dots high (the printer's standard font), stretched 1 to 4 times in width and
 * height.
 */
public class DSItemHardtext extends DSItemView {
	private static final float TEXT_SIZE = 24;
	private String sText;
	private int nWidthScale = 1, nHeightScale = 1;

	DSItemHardtext(DSLabelView labelView, String text) {
		super(labelView);
		sText = text;
	}

	@Override
	public DSItemType getItemType() {
		return DSItemType.HARDTEXT;
	}

	public String getText() {
		return sText;
	}

	public void setText(String text) {
		sText = text;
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

	private static Paint textPaint(Paint paint) {
		// Sets the size on the paint it is given and returns that paint, so a caller can measure
		// or draw in one expression.
		paint.setTextSize(TEXT_SIZE);
		return paint;
	}

	@Override
	int getContentWidth() {
		// A fresh paint does the measuring, since no drawing paint exists while measuring. Text
		// measuring 55.3 pixels at width scale 2 is ceil(55.3) × 2 = 112 dots.
		return (int) Math.ceil(textPaint(new Paint()).measureText(sText)) * nWidthScale;
	}

	@Override
	int getContentHeight() {
		return (int) TEXT_SIZE * nHeightScale;
	}

	@Override
	void drawContent(Canvas canvas, Paint paint) {
		// Scaling the canvas stretches the glyphs, while the 24-dot baseline math below stays in
		// unscaled units.
		canvas.scale(nWidthScale, nHeightScale);
		// The baseline leaves the descent inside the 24 dots.
		canvas.drawText(sText, 0, TEXT_SIZE - textPaint(paint).descent(), paint);
	}

	@Override
	void writeAttributes(XmlSerializer s) throws IOException {
		attribute(s, "text", sText);
		attribute(s, "widthScale", nWidthScale);
		attribute(s, "heightScale", nHeightScale);
	}

	@Override
	void readAttributes(XmlPullParser p) {
		sText = p.getAttributeValue(null, "text");
		nWidthScale = intAttribute(p, "widthScale");
		nHeightScale = intAttribute(p, "heightScale");
	}
}
