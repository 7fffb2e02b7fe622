package com.pelmetia.vk2.videomerge;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the host's MediaStore as an app targeting SDK 23 sees it: rows keep the file
 * path in the DATA column, which inserts may set and queries return.
 */
public class LegacyMediaStore extends ContentProvider {

	/**
	 * A row's id is its list position plus one. Rows are never removed, so ids stay stable.
	 */
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A copy is stored, so later changes to the caller's values leave the row as inserted.
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	/** Answers one row by its uri's id, or the rows whose DATA equals the selection's argument. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = 0; i < rows.size(); i++) {
			ContentValues row = rows.get(i);
			// Any non-null selection is treated as DATA equality with selectionArgs[0], whatever
			// its text. The projection must not be null, since each matching row reads its length.
			boolean byId = uri.getLastPathSegment().equals(String.valueOf(i + 1));
			boolean byData = selection != null && selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA));
			if (byId || byData) {
				Object[] values = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					// _ID is worked out from the row's position, not stored, so inserts need not
					// carry it.
					values[c] = projection[c].equals(MediaStore.MediaColumns._ID) ? i + 1 : row.get(projection[c]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
