/*
 * Draws a Code 128 barcode as one filled rectangle per dark module, each nUnitWidth dots wide and
 * the full mm height tall. bars() encodes the module pattern lazily and keeps it until setText
 * clears it. The size and draw methods all go through bars(), so text that fails to encode gives a
 * zero-width item rather than an exception during layout.
 */
package com.lvrenyang.label;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.zxing.oned.Code128Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * A Code 128 barcode. Its narrowest bar is 1 to 4 dots wide, its height is in mm. Text that Code
 * 128 can't hold draws no bars.
 */
public class DSItemBarcode extends DSItemView {
	private String sText;
	/**
	 * Dots per module: 68 modules at 2 dots make an item 136 dots wide.
	 */
	private int nUnitWidth = 2;
	private double mmBarcodeHeight = 10;
	/** The modules, true for a bar; made again after the text changes. */
	private boolean[] bars;

	DSItemBarcode(DSLabelView labelView, String text) {
		super(labelView);
		sText = text;
	}

	@Override
	public DSItemType getItemType() {
		return DSItemType.BARCODE;
	}

	public String getText() {
		return sText;
	}

	public void setText(String text) {
		sText = text;
		bars = null;
		changed();
	}

	public int getUnitWidth() {
		return nUnitWidth;
	}

	public void setUnitWidth(int unitWidth) {
		// Keeps bars, since the module pattern does not depend on the width.
		nUnitWidth = unitWidth;
		changed();
	}

	public double getBarcodeHeight() {
		return mmBarcodeHeight;
	}

	public void setBarcodeHeight(double barcodeHeight) {
		mmBarcodeHeight = barcodeHeight;
		changed();
	}

	private boolean[] bars() {
		if (bars == null) {
			try {
				bars = new Code128Writer().encode(sText);
			} catch (IllegalArgumentException e) {
				// Zero modules make getContentWidth return 0 and drawContent draw nothing.
				bars = new boolean[0];
			}
		}
		return bars;
	}

	@Override
	int getContentWidth() {
		return bars().length * nUnitWidth;
	}

	@Override
	int getContentHeight() {
		// 10 mm at 203 dpi vertically is round(79.9) = 80 dots.
		return mLabelView.dotsH(mmBarcodeHeight);
	}

	@Override
	void drawContent(Canvas canvas, Paint paint) {
		boolean[] modules = bars();
		int h = getContentHeight();
		for (int i = 0; i < modules.length; i++) {
			if (modules[i])
				canvas.drawRect(i * nUnitWidth, 0, (i + 1) * nUnitWidth, h, paint);
		}
	}

	@Override
	void writeAttributes(XmlSerializer s) throws IOException {
		attribute(s, "text", sText);
		attribute(s, "unitWidth", nUnitWidth);
		attribute(s, "barcodeHeight", mmBarcodeHeight);
	}

	@Override
	void readAttributes(XmlPullParser p) {
		// Sets the text without clearing bars, so it is only right while bars has not yet been
		// made, as on the new items that DSLabelView.read builds.
		sText = p.getAttributeValue(null, "text");
		nUnitWidth = intAttribute(p, "unitWidth");
		mmBarcodeHeight = doubleAttribute(p, "barcodeHeight");
	}
}
