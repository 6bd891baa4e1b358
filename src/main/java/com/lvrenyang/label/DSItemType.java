/*
 * valueOf on the saved name rebuilds the kind, so renaming a constant stops saved pages that use
 * the old name from reading.
 */
package com.lvrenyang.label;

/**
 * The kinds of label item. ActivityLabel picks the edit dialog by it, and a saved page names each
 * item's type by it.
 */
public enum DSItemType {
	HARDTEXT, BARCODE, QRCODE, BITMAP, LINE, BOX
}
