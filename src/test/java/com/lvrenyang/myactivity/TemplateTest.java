/*
 * Covers template files and pictures through the label editor. save fills the save dialog's name
 * field and confirms it. open taps Open and captures the file manager intent instead of running
 * it; the test starts ActivityFileManager itself from that intent and passes its result back to
 * the editor. pick answers the picture picker's GET_CONTENT request with a chosen URI. The
 * round-trip test writes the page to XML before saving and after reopening, and compares the two
 * files as text.
 */
package com.lvrenyang.myactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.lvrenyang.caysnprinter.R;
import com.lvrenyang.label.DSItemBitmap;
import com.lvrenyang.label.DSItemQrcode;
import com.lvrenyang.label.DSItemView;
import com.lvrenyang.label.DSLabelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** Saving and opening templates, the file manager, and pictures from the picker. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
	private ActivityLabel activity;
	private DSLabelView page;

	@Before
	public void setUp() throws Exception {
		activity = AppTest.start();
		page = AppTest.labelView(activity);
	}

	private void save(String name) {
		AlertDialog dialog = AppTest.click(activity, R.id.linearLayoutFileSave);
		AppTest.field(dialog, EditText.class, 0).setText(name);
		AppTest.ok(dialog);
	}

	/** Taps open and returns the file manager's intent. */
	private Intent open() {
		activity.findViewById(R.id.linearLayoutFileOpen).performClick();
		// Robolectric does not start the activity; the captured intent lets the test launch the
		// file manager and return its result by hand.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Sends the picker's answer for this URI to the label editor. */
	private void pick(Uri uri) {
		activity.findViewById(R.id.linearLayoutEditInsertPicture).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// Delivered as the picker's result, so the editor runs its own handling of a picked
		// picture.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static File png(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// One black pixel, so the picture is not all blank.
		bitmap.setPixel(1, 1, Color.BLACK);
		File file = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void openBringsBackTheSavedPage() throws Exception {
		// Gives the page one item of every kind, each with values changed from the defaults, so
		// the XML comparison covers them all.
		page.setPageSize(60, 40, 203, 203, 1);
		page.addPageItemHardtext("Text").setHeightScale(2);
		page.addPageItemBarcode("123").setItemPosition(3, 10);
		DSItemQrcode qrcode = page.addPageItemQrcode("QR");
		qrcode.setVersion(3);
		qrcode.setDirection(2);
		pick(Uri.fromFile(png(16, 8)));
		page.addPageItemLine().setDegree(45);
		page.addPageItemBox().setBorderColor(0);
		// An empty name saves nothing, as the single file in the directory shows.
		save("");
		save("t.xml");
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "CaysnPrinter/Template");
		assertEquals(1, dir.list().length);
		// Written outside the template directory, so t.xml stays its only file.
		page.write(new File(dir.getParentFile(), "before.xml").getPath());

		// The page is cleared first, so whatever comes back afterwards came from t.xml.
		AppTest.ok(AppTest.click(activity, R.id.linearLayoutFileNew));
		Intent open = open();
		ActivityFileManager files = Robolectric.buildActivity(ActivityFileManager.class, open).setup().get();
		ShadowListView list = shadowOf(files.getListView());
		list.populateItems();
		// performItemClick fails if no row contains t.xml.
		assertTrue(list.performItemClick(list.findIndexOfItemContainingText("t.xml")));
		assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
		shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(files).getResultIntent());

		List<DSItemView> items = page.getPageItems();
		assertEquals(6, items.size());
		assertEquals(60.0, page.getPageSizeMmw(), 0);
		// The picture's width in mm comes from its 16 pixels at 203 dpi: 16 × 25.4 / 203 ≈ 2.002
		// mm.
		assertEquals(16 * 25.4 / 203, ((DSItemBitmap) items.get(3)).getImgWidth(), 1e-9);
		page.write(new File(dir.getParentFile(), "after.xml").getPath());
		// Byte-equal XML shows that every item value survived the round trip.
		assertEquals(new String(Files.readAllBytes(new File(dir.getParentFile(), "before.xml").toPath()), "UTF-8"),
				new String(Files.readAllBytes(new File(dir.getParentFile(), "after.xml").toPath()), "UTF-8"));
		items.get(2).performClick();
		assertTrue(items.get(2).isChecked());
	}

	@Test
	public void aFileThatIsNotATemplateLeavesThePage() throws Exception {
		File file = File.createTempFile("notes", ".xml");
		Files.write(file.toPath(), "not a template".getBytes("UTF-8"));
		page.addPageItemLine();
		// The file name is given in the result extra directly, without the file manager.
		shadowOf(activity).receiveResult(open(), Activity.RESULT_OK,
				new Intent().putExtra("extra.filename", file.getPath()));
		// The unreadable file changed nothing: the line is still the only item and the width is
		// still the default 48 mm.
		assertEquals(1, page.getPageItems().size());
		assertEquals(48.0, page.getPageSizeMmw(), 0);
	}

	@Test
	public void aPictureThatDoesNotDecodeAddsNothing() throws Exception {
		// Makes Robolectric's BitmapFactory fail on bytes that are not an image, instead of
		// handing back a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File file = File.createTempFile("notes", ".png");
		Files.write(file.toPath(), "not a picture".getBytes("UTF-8"));
		pick(Uri.fromFile(file));
		pick(Uri.parse("content://media/external/images/media/1"));
		// Neither the undecodable file nor the content URI added an item.
		assertEquals(0, page.getPageItems().size());
	}
}
