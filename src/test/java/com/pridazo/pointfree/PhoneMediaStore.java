package com.pridazo.pointfree;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media store, the host's part: it holds the media rows (their DATA paths) of the
 * files it scans and of those the gallery and other apps hand over as content Uris.
 */
public class PhoneMediaStore extends ContentProvider {

	private static final List<String> paths = new ArrayList<String>();

	/** A row for the file at that path; the content Uri another app would hand over. */
	static Uri add(String path) {
		paths.add(path);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
	}

	@Override
	public boolean onCreate() {
		paths.clear();
		return true;
	}

	/** The file a row of the store stands for. */
	static String path(Uri uri) {
		return paths.get((int) ContentUris.parseId(uri) - 1);
	}

	/** A scan of a file (arg) adds its row and answers its content Uri. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(arg));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
		int row = (int) ContentUris.parseId(uri);
		if (row >= 1 && row <= paths.size()) {
			cursor.addRow(new Object[] { paths.get(row - 1) });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
