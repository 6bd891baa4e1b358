/*
 * Encodes the text as a QR matrix with the chosen error correction and version, keeps it, and
 * draws one square of nUnitWidth dots per dark module. Size and drawing both go through matrix(),
 * which falls back to the smallest version and then to an empty matrix. An encoding failure
 * therefore gives a zero-size item instead of an exception.
 */
package com.lvrenyang.label;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * A QR code. A module is 1 to 4 dots wide; ecc 1 to 4 is L, M, Q, H; version 0 is the smallest
 * that holds the text, 1 to 10 that version.
 */
public class DSItemQrcode extends DSItemView {
	private String sText;
	/**
	 * Version n has 17 + 4n modules a side, so version 2 at 4 dots a module is 25 × 4 = 100 dots
	 * square.
	 */
	private int nUnitWidth = 4, nEcc = 2, nVersion = 0;
	/** The modules, made again after a property changes. */
	private ByteMatrix matrix;

	DSItemQrcode(DSLabelView labelView, String text) {
		super(labelView);
		sText = text;
	}

	@Override
	public DSItemType getItemType() {
		return DSItemType.QRCODE;
	}

	public String getText() {
		return sText;
	}

	public void setText(String text) {
		sText = text;
		matrix = null;
		changed();
	}

	public int getUnitWidth() {
		return nUnitWidth;
	}

	public void setUnitWidth(int unitWidth) {
		// Leaves matrix alone, since only the drawn size depends on the unit width.
		nUnitWidth = unitWidth;
		changed();
	}

	public int getEcc() {
		return nEcc;
	}

	public void setEcc(int ecc) {
		nEcc = ecc;
		matrix = null;
		changed();
	}

	public int getVersion() {
		return nVersion;
	}

	public void setVersion(int version) {
		nVersion = version;
		matrix = null;
		changed();
	}

	/**
	 * A version too small for the text gives way to the smallest that holds it; text too long for
	 * any QR code draws no modules.
	 */
	private ByteMatrix matrix() {
		if (matrix == null)
			matrix = encode(nVersion);
		// With version 0 this second try repeats the first and fails the same way.
		if (matrix == null)
			matrix = encode(0);
		if (matrix == null)
			matrix = new ByteMatrix(0, 0);
		return matrix;
	}

	private ByteMatrix encode(int version) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// UTF-8 lets text outside the encoder's default character set be encoded.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		if (version > 0)
			hints.put(EncodeHintType.QR_VERSION, version);
		try {
			// values() runs L, M, Q, H, so ecc 1 to 4 indexes 0 to 3. A version hint too small for
			// the text throws WriterException.
			return Encoder.encode(sText, ErrorCorrectionLevel.values()[nEcc - 1], hints).getMatrix();
		} catch (WriterException e) {
			return null;
		}
	}

	@Override
	int getContentWidth() {
		return matrix().getWidth() * nUnitWidth;
	}

	@Override
	int getContentHeight() {
		return matrix().getHeight() * nUnitWidth;
	}

	@Override
	void drawContent(Canvas canvas, Paint paint) {
		ByteMatrix modules = matrix();
		for (int y = 0; y < modules.getHeight(); y++) {
			for (int x = 0; x < modules.getWidth(); x++) {
				if (modules.get(x, y) == 1)
					canvas.drawRect(x * nUnitWidth, y * nUnitWidth, (x + 1) * nUnitWidth, (y + 1) * nUnitWidth, paint);
			}
		}
	}

	@Override
	void writeAttributes(XmlSerializer s) throws IOException {
		attribute(s, "text", sText);
		attribute(s, "unitWidth", nUnitWidth);
		attribute(s, "ecc", nEcc);
		attribute(s, "version", nVersion);
	}

	@Override
	void readAttributes(XmlPullParser p) {
		sText = p.getAttributeValue(null, "text");
		nUnitWidth = intAttribute(p, "unitWidth");
		nEcc = intAttribute(p, "ecc");
		nVersion = intAttribute(p, "version");
	}
}
