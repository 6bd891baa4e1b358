/*
 * Sets up the shared printer connection once and moves straight to the label editor, finishing
 * itself so back does not return here.
 */
package com.lvrenyang.myactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lvrenyang.caysnprinter.R;
import com.lvrenyang.io.NetIO;
import com.lvrenyang.io.Pos;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start: hands the shared Pos its connection, opens it on es to the printer that the settings
 * name, and shows the label editor.
 */
public class ActivityMain extends Activity {
	/** Made once; ActivityLabel copies both when it is constructed. */
	public static final ExecutorService es = Executors.newSingleThreadExecutor();
	public static final Pos pos = new Pos();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final NetIO net = new NetIO();
		pos.Set(net);
		final String host = getString(R.string.printer_host);
		final int port = getResources().getInteger(R.integer.printer_port);
		// es runs one task at a time in order, so a print queued later runs only after this open
		// ends. The open also stays off the main thread, where Android forbids network calls.
		es.submit(new Runnable() {
			@Override
			public void run() {
				net.Open(host, port, 3000);
			}
		});
		startActivity(new Intent(this, ActivityLabel.class));
		finish();
	}
}
