/*
 * Maps a picked URI to a path without keeping any state; each call opens and closes its own
 * cursor.
 */
package com.lvrenyang.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the URI that the picture picker returns into a file path.
 */
public class UriUtils {
	/**
	 * A file: URI's path, or a content: URI's MediaStore data column; null when there is none.
	 */
	public String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				try {
					// Column 0 is the only projected column, DATA, and the finally closes the
					// cursor even when the method returns here.
					if (cursor.moveToFirst())
						return cursor.getString(0);
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}
}
