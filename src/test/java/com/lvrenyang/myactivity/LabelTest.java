/*
 * Drives the label editor under Robolectric as a user would, and checks the page model after each
 * step. setUp gets the activity from AppTest.start and takes its DSLabelView and the item panel.
 * The helpers click a control, fill fields of the dialog it opens by type and index, and confirm
 * it. Assertions then read the page's item list, each item's checked state and values, the panel's
 * visibility, the page scale and the bytes from cmdBytes. Every test starts from a new activity,
 * so no items or page size carry over between tests.
 */
package com.lvrenyang.myactivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lvrenyang.caysnprinter.R;
import com.lvrenyang.label.DSItemBarcode;
import com.lvrenyang.label.DSItemBitmap;
import com.lvrenyang.label.DSItemBox;
import com.lvrenyang.label.DSItemHardtext;
import com.lvrenyang.label.DSItemLine;
import com.lvrenyang.label.DSItemType;
import com.lvrenyang.label.DSItemView;
import com.lvrenyang.label.DSLabelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The editing jobs of the label editor, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class LabelTest {
	/**
	 * Set again before every test by setUp; panel is the layoutItem view, whose visibility the
	 * tests use to tell whether an item is selected.
	 */
	private ActivityLabel activity;
	private DSLabelView page;
	private View panel;

	@Before
	public void setUp() throws Exception {
		activity = AppTest.start();
		page = AppTest.labelView(activity);
		panel = activity.findViewById(R.id.layoutItem);
	}

	/**
	 * Returns what AppTest.click gives for the control; the tests ignore it for inserts that open
	 * no dialog to fill, such as line and box.
	 */
	private AlertDialog click(int id) {
		return AppTest.click(activity, id);
	}

	/** Inserts through the insert dialog and returns the last item of the page. */
	private DSItemView insert(int id, String text) {
		AlertDialog dialog = click(id);
		AppTest.field(dialog, EditText.class, 0).setText(text);
		AppTest.ok(dialog);
		List<DSItemView> items = page.getPageItems();
		return items.isEmpty() ? null : items.get(items.size() - 1);
	}

	/** Selects the item, opens its edit dialog and enters the value in its index-th field. */
	private void edit(DSItemView item, int index, String value) {
		// The edit button works on the selected item, so the tap comes first; index picks among
		// the dialog's EditText fields in their order.
		item.performClick();
		AlertDialog dialog = click(R.id.btnItemEdit);
		AppTest.field(dialog, EditText.class, index).setText(value);
		AppTest.ok(dialog);
	}

	@Test
	public void insertAddsEachKindOfItemAndEmptyTextAddsNothing() {
		// Done first, on an empty page, so null means the empty text added no item.
		assertEquals(null, insert(R.id.linearLayoutEditInsertPlaintext, ""));
		insert(R.id.linearLayoutEditInsertPlaintext, "Text");
		insert(R.id.linearLayoutEditInsertBarcode, "12345");
		insert(R.id.linearLayoutEditInsertQRCode, "QR");
		// Line and box are added by the click alone, with no dialog to fill.
		click(R.id.linearLayoutEditInsertLine);
		click(R.id.linearLayoutEditInsertBox);
		List<DSItemType> types = new ArrayList<DSItemType>();
		for (DSItemView item : page.getPageItems())
			types.add(item.getItemType());
		// Items keep insertion order, and the empty text left no entry, so the list holds five
		// items.
		assertEquals(Arrays.asList(DSItemType.HARDTEXT, DSItemType.BARCODE, DSItemType.QRCODE, DSItemType.LINE, DSItemType.BOX), types);
		// Index 1 is the barcode because the empty insert added nothing ahead of it.
		assertEquals("12345", ((DSItemBarcode) page.getPageItems().get(1)).getText());
	}

	@Test
	public void tapSelectsOneItemAtATimeAndHideUnselects() {
		DSItemView a = insert(R.id.linearLayoutEditInsertPlaintext, "A");
		DSItemView b = insert(R.id.linearLayoutEditInsertPlaintext, "B");
		// Inserting does not select, so the panel starts hidden.
		assertEquals(View.INVISIBLE, panel.getVisibility());
		a.performClick();
		assertTrue(a.isChecked());
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Selection is exclusive: tapping b unchecks a.
		b.performClick();
		assertFalse(a.isChecked());
		assertTrue(b.isChecked());
		// Tapping the checked item again unchecks it, and with nothing selected the panel hides.
		b.performClick();
		assertFalse(b.isChecked());
		assertEquals(View.INVISIBLE, panel.getVisibility());
		a.performClick();
		// Hide only clears the selection; the count check below shows that no item was removed.
		click(R.id.btnLayoutHide);
		assertFalse(a.isChecked());
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(2, page.getPageItems().size());
	}

	@Test
	public void deleteRemovesTheSelectedItem() {
		DSItemView a = insert(R.id.linearLayoutEditInsertPlaintext, "A");
		// The barcode is selected before delete, so only it goes and a stays; with no selection
		// left the panel hides.
		insert(R.id.linearLayoutEditInsertBarcode, "B").performClick();
		click(R.id.btnItemDelete);
		assertEquals(Arrays.asList(a), page.getPageItems());
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void editDialogShowsTheItemsValuesAndSetsWhatWasEntered() {
		DSItemHardtext item = (DSItemHardtext) insert(R.id.linearLayoutEditInsertPlaintext, "A");
		item.performClick();
		AlertDialog dialog = click(R.id.btnItemEdit);
		// The dialog opens filled with the item's current text.
		assertEquals("A", AppTest.field(dialog, EditText.class, 0).getText().toString());
		AppTest.field(dialog, EditText.class, 0).setText("B");
		// Spinner positions map to values: direction takes the position as it is (1), while width
		// scale is the position plus one (2 gives 3); height scale, left untouched, stays 1.
		AppTest.field(dialog, Spinner.class, 0).setSelection(1);
		AppTest.field(dialog, Spinner.class, 1).setSelection(2);
		AppTest.ok(dialog);
		assertEquals("B", item.getText());
		assertEquals(1, item.getDirection());
		assertEquals(3, item.getWidthScale());
		assertEquals(1, item.getHeightScale());
	}

	@Test
	public void editDialogsLeaveTheItemWhenANumberIsBadOrNotPositive() {
		DSItemBarcode barcode = (DSItemBarcode) insert(R.id.linearLayoutEditInsertBarcode, "123");
		click(R.id.linearLayoutEditInsertLine);
		DSItemLine line = (DSItemLine) page.getPageItems().get(1);
		click(R.id.linearLayoutEditInsertBox);
		DSItemBox box = (DSItemBox) page.getPageItems().get(2);
		// Added through the page directly, with no insert dialog; the 8 x 8 pixel image's width is
		// kept to show that a bad entry leaves it.
		DSItemBitmap bitmap = page.addPageItemBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		double mmImgWidth = bitmap.getImgWidth();

		// Field 1 of the barcode is its height, field 1 of the line its width, field 2 of the box
		// its border width and field 0 of the bitmap its width; each gets a non-number, zero or a
		// negative value.
		edit(barcode, 1, "abc");
		edit(line, 1, "0");
		edit(box, 2, "-1");
		edit(bitmap, 0, "x");
		// These are the values the items had on insert, so every rejected entry left its item
		// unchanged.
		assertEquals(10.0, barcode.getBarcodeHeight(), 0);
		assertEquals(0.5, line.getLineWidth(), 0);
		assertEquals(0.5, box.getBorderWidth(), 0);
		assertEquals(mmImgWidth, bitmap.getImgWidth(), 0);

		// A valid entry still applies, so rejection depends on the value and not on the dialog.
		edit(line, 0, "30");
		assertEquals(30.0, line.getLineLength(), 0);
	}

	@Test
	public void codesThatCannotHoldTheirTextStillShowAndPrint() {
		// Non-ASCII barcode text and a 100-character QR text: both are kept as items even when the
		// code cannot encode them.
		DSItemView barcode = insert(R.id.linearLayoutEditInsertBarcode, "条码");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 100; i++)
			text.append('x');
		DSItemView qrcode = insert(R.id.linearLayoutEditInsertQRCode, text.toString());
		// Lets layout run, so getWidth reports a measured size.
		AppTest.idle();
		int width = qrcode.getWidth();
		qrcode.performClick();
		AlertDialog dialog = click(R.id.btnItemEdit);
		// Changing spinner 3 redraws the QR code, yet its width stays the same as before.
		AppTest.field(dialog, Spinner.class, 3).setSelection(1);
		AppTest.ok(dialog);
		assertTrue(width > 0);
		assertEquals(width, qrcode.getWidth());
		assertEquals(2, page.getPageItems().size());
		assertEquals(barcode, page.getPageItems().get(0));
		// No assertion: the test fails only if building the print bytes throws for these items.
		page.cmdBytes();
	}

	@Test
	public void paperSizeSetsTheMillimetresKeepsDpiAndRefits() {
		// Fields 0 and 1 of the paper dialog are width and height in millimetres.
		AlertDialog dialog = click(R.id.linearLayoutFilePaperSet);
		AppTest.field(dialog, EditText.class, 0).setText("60");
		AppTest.field(dialog, EditText.class, 1).setText("40");
		AppTest.ok(dialog);
		assertEquals(60.0, page.getPageSizeMmw(), 0);
		assertEquals(40.0, page.getPageSizeMmh(), 0);
		// Only the millimetres change; the dpi stays 203.
		assertEquals(203, page.getPageDpiW());
		// 60 x 40 mm at 203 dpi is 480 x 320 dots.
		assertEquals(Math.min(page.getWidth() / 480.0, page.getHeight() / 320.0), page.getPageScale(), 1e-9);
	}

	@Test
	public void zoomInOutAndFit() {
		// Right after start the page is fitted to the view: the scale is the smaller of the two
		// view-to-page ratios, so the whole page shows.
		double fit = page.getPageScale();
		// 48 x 72 mm at 203 dpi is 384 x 575 dots.
		assertEquals(Math.min(page.getWidth() / 384.0, page.getHeight() / 575.0), fit, 1e-9);
		// Zoom in multiplies the scale by 1.2 and zoom out by 0.8, so in then out gives 0.96 of
		// fit, not fit; only zoom fit computes the fit again.
		click(R.id.btnZoomIn);
		assertEquals(fit * 1.2, page.getPageScale(), 1e-9);
		click(R.id.btnZoomOut);
		assertEquals(fit * 1.2 * 0.8, page.getPageScale(), 1e-9);
		click(R.id.btnZoomFit);
		assertEquals(fit, page.getPageScale(), 1e-9);
	}

	@Test
	public void newFromTheTemplateReplacesThePage() {
		insert(R.id.linearLayoutEditInsertPlaintext, "old");
		// The New dialog is confirmed, and the page is replaced by a template of 48 x 30 mm with
		// three items; the old text is gone.
		AppTest.ok(click(R.id.linearLayoutFileNew));
		List<DSItemView> items = page.getPageItems();
		assertEquals(48.0, page.getPageSizeMmw(), 0);
		assertEquals(30.0, page.getPageSizeMmh(), 0);
		assertEquals(3, items.size());
		assertEquals("型号: P58A+ V4.01", ((DSItemHardtext) items.get(0)).getText());
		assertEquals(5.0, ((DSItemBarcode) items.get(2)).getBarcodeHeight(), 0);
		// Items loaded from the template can be selected like inserted ones.
		items.get(2).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void cmdBytesIsOneRasterImageOfThePage() {
		// Arguments are width and height in mm, then dpi across and down; the last argument is
		// kept at 1.
		page.setPageSize(48, 30, 203, 203, 1);
		byte[] buf = page.cmdBytes();
		// 384 dots are 48 bytes a row; 30 mm are 240 rows.
		assertEquals(8 + 48 * 240, buf.length);
		// The header is the ESC/POS raster command GS v 0 with mode 0, then the width in bytes and
		// the height in rows, each low byte first; 240 needs a byte cast because it is above 127.
		assertArrayEquals(new byte[] { 0x1d, 0x76, 0x30, 0, 48, 0, (byte) 240, 0 }, Arrays.copyOf(buf, 8));
		// 10.1 mm are 81 dots: the last byte of a row holds one dot.
		page.setPageSize(10.1, 40, 203, 203, 1);
		// 81 dots round up to 11 bytes a row; 40 mm are 320 rows, sent as 64 + 1 × 256.
		assertArrayEquals(new byte[] { 0x1d, 0x76, 0x30, 0, 11, 0, 64, 1 }, Arrays.copyOf(page.cmdBytes(), 8));
	}
}
