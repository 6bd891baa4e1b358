/*
 * Runs the app under Robolectric against a printer socket on port 9100. start() launches
 * ActivityMain, waits for its queued open, and builds the ActivityLabel it started; the helpers
 * click, fill and confirm dialogs and print. Because es runs tasks in order, waiting on an empty
 * task waits for all work queued before it. Each test closes its server in finally, so the port is
 * free for the next test.
 */
package com.lvrenyang.myactivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lvrenyang.caysnprinter.R;
import com.lvrenyang.label.DSLabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import standin.StandInPrinter;

/** The start, and print to the stand-in printer. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/** Starts the app as a user does, from ActivityMain, and returns the label editor it shows. */
	static ActivityLabel start() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertTrue(main.isFinishing());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityLabel.class.getName(), intent.getComponent().getClassName());
		// The empty task finishes only after the open queued before it, so the connection state is
		// settled before the editor starts.
		ActivityMain.es.submit(new Runnable() { public void run() { } }).get();
		return Robolectric.buildActivity(ActivityLabel.class, intent).setup().get();
	}

	static DSLabelView labelView(ActivityLabel activity) {
		return (DSLabelView) ((RelativeLayout) activity.findViewById(R.id.layoutLabel)).getChildAt(0);
	}

	static void idle() {
		// Runs everything posted to the main looper, such as showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view with this id and returns the dialog it opened. */
	static AlertDialog click(ActivityLabel activity, int id) {
		activity.findViewById(id).performClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The index-th view of this type in the dialog's own layout. */
	static <T extends View> T field(AlertDialog dialog, Class<T> type, int index) {
		// android.R.id.custom holds the view set on the dialog, and its first child is the
		// dialog's own layout.
		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// index-- compares first, then counts down, so index 0 returns the first match and 1
			// the second.
			if (type.isInstance(v) && index-- == 0)
				return type.cast(v);
		}
		return null;
	}

	private String print(ActivityLabel activity) throws Exception {
		activity.findViewById(R.id.imageButtonEditCaptionPrint).performClick();
		// Waits for the print job queued on es, then idles the main looper before reading the
		// latest toast.
		ActivityMain.es.submit(new Runnable() { public void run() { } }).get();
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void startShowsTheLabelEditorConnectedToThePrinter() throws Exception {
		StandInPrinter printer = new StandInPrinter(9100, File.createTempFile("printer", ".bin"));
		try {
			ActivityLabel activity = start();
			assertTrue(ActivityMain.pos.GetIO().IsOpened());
			assertEquals(48.0, labelView(activity).getPageSizeMmw(), 0);
			assertTrue(labelView(activity).getPageScale() > 0);
		} finally {
			printer.close();
		}
	}

	@Test
	public void printSendsThePageToThePrinter() throws Exception {
		File log = File.createTempFile("printer", ".bin");
		StandInPrinter printer = new StandInPrinter(9100, log);
		try {
			ActivityLabel activity = start();
			AlertDialog dialog = click(activity, R.id.linearLayoutEditInsertPlaintext);
			field(dialog, EditText.class, 0).setText("Hello");
			ok(dialog);
			// The page bytes are taken before printing, so the comparison uses exactly what
			// cmdBytes makes for this page.
			byte[] page = labelView(activity).cmdBytes();

			assertEquals(activity.getString(R.string.printsucceed), print(activity));
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			// The printer must receive the same three bytes before and after the page, and its log
			// must hold the same byte count.
			expected.write(new byte[] { 0x10, 0x04, 0x01 });
			expected.write(page);
			expected.write(new byte[] { 0x10, 0x04, 0x01 });
			assertArrayEquals(expected.toByteArray(), printer.received());
			assertEquals(expected.size(), log.length());
		} finally {
			printer.close();
		}
	}

	@Test
	public void printSaysFailedWhenThePrinterGoesOfflineAfterTheFirstQuery() throws Exception {
		// The server binds to loopback on 9100 with a backlog of 8 before start(), so the app's
		// open connects here.
		final ServerSocket server = new ServerSocket(9100, 8, InetAddress.getLoopbackAddress());
		try {
			// A printer that answers the first status query, then goes offline.
			new Thread(new Runnable() {
				public void run() {
					try (Socket s = server.accept()) {
						// readFully waits for all three bytes of the first query; one byte then
						// answers it, and the socket closes on leaving the try.
						new DataInputStream(s.getInputStream()).readFully(new byte[3]);
						s.getOutputStream().write(0x12);
					} catch (IOException e) {
					}
				}
			}).start();
			ActivityLabel activity = start();
			assertEquals(activity.getString(R.string.printfailed), print(activity));
		} finally {
			server.close();
		}
	}

	@Test
	public void printWithoutPrinterSaysNotConnected() throws Exception {
		// No server listens on 9100 here, so the open in start() fails.
		ActivityLabel activity = start();
		assertEquals(activity.getString(R.string.printernotconnected), print(activity));
	}
}
