/*
 * Browses the file system as a plain list. showDirectory lists one folder into both mFiles and the
 * adapter. A tap uses its position to index mFiles, then either opens a folder in place or returns
 * a file's path and finishes.
 */
package com.lvrenyang.myactivity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the folder given in "initial_directory". Tapping a folder lists that one; tapping a file
 * returns its absolute path in "extra.filename".
 */
public class ActivityFileManager extends ListActivity {
	private File[] mFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showDirectory(new File(getIntent().getStringExtra("initial_directory")));
	}

	private void showDirectory(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable folder or for a file, which is shown as an empty
		// list.
		mFiles = files == null ? new File[0] : files;
		// File compares by path name, so the list is sorted by name.
		Arrays.sort(mFiles);
		String[] names = new String[mFiles.length];
		for (int i = 0; i < mFiles.length; i++)
			names[i] = mFiles[i].isDirectory() ? mFiles[i].getName() + File.separator : mFiles[i].getName();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = mFiles[position];
		if (file.isDirectory()) {
			showDirectory(file);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("extra.filename", file.getAbsolutePath()));
			finish();
		}
	}
}
