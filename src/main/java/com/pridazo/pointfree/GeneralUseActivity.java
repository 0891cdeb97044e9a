package com.pridazo.pointfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Helpers shared by the activities: the free edition's limit, the paths of the Uris other apps
 * hand over, and the orientation lock kept while background work runs.
 */
public class GeneralUseActivity {

	/**
	 * The free edition holds one project: with a project in the table the user is told so and
	 * true is returned.
	 */
	public static boolean fullGallery(Activity activity) {
		boolean full = !ProjectDB.getInstance(activity).recoverAll().isEmpty();
		if (full) {
			messageFreeDialog(activity);
		}
		return full;
	}

	public static void messageFreeDialog(Activity activity) {
		new AlertDialog.Builder(activity)
			.setMessage(R.string.free_edition)
			.setPositiveButton(R.string.alert_dialog_ok, null)
			.show();
	}

	/**
	 * A file Uri gives its own path, a content Uri the media DATA column of its row.
	 */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		return getRealPathFromURI(context, uri);
	}

	/**
	 * Reads the DATA column of the media row the Uri points at, or null when there is none.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(contentUri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Keeps the screen in its current orientation, so a rotation cannot recreate the activity.
	 */
	public static void lockedOrientation(final Activity activity) {
		final int orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		setOrientation(activity, orientation);
	}

	public static void resetOrientationActivity(Activity activity) {
		setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	// Callers may run on a background thread, so the change is handed to the UI thread.
	private static void setOrientation(final Activity activity, final int orientation) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setRequestedOrientation(orientation);
			}
		});
	}
}
