package com.pridazo.pointfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the checks share: a fresh app for each (the singletons the app keeps are emptied), waits
 * for the app's background work, and the pictures and activities a user would bring about.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

	protected static final String MAIL = "com.example.mail";

	protected Application app;
	/** The editor that the last photo opened. */
	protected ActivityController<EditPointActivity> editor;

	@Before
	public void freshApp() {
		app = RuntimeEnvironment.getApplication();
		// The phone's storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
		// The phone's mail app takes shared files.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = MAIL;
		mail.activityInfo.name = MAIL + ".Send";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/octet-stream"), mail);
		closeSingletons();
	}

	@After
	public void closeSingletons() {
		ShadowPhoneSurfaceView.destroySurfaces();
		ProjectDB.getInstance(app).closeConnection();
		ImageDB.getInstance(app).closeConnection();
		PointDB.getInstance(app).closeConnection();
		AudioDB.getInstance(app).closeConnection();
		TextDB.getInstance(app).closeConnection();
		CircleManager.clearCircles();
	}

	/** Runs the main looper until the condition holds, as the app's threads finish their work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Lets the app's threads run and the main looper run what they posted. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Taps the button on screen that shows the text, as a user does; one hidden by a touch on the
	 * picture is waited for (the editor shows its panel again 3 s after the finger lifts).
	 */
	protected static void tap(Activity activity, int text) {
		String word = activity.getString(text);
		for (int wait = 0; wait < 2; wait++) {
			ArrayList<View> found = new ArrayList<View>();
			activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
			for (View view : found) {
				if (view.isShown() && word.contentEquals(((TextView) view).getText())) {
					view.performClick();
					return;
				}
			}
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		}
		throw new AssertionError("no button " + word + " on screen");
	}

	/** The dialog on screen, once the fragment transaction that shows it has run. */
	protected static AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A JPEG picture on the external storage, w x h, with the given EXIF orientation. */
	protected static File picture(String name, int w, int h, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.BLUE);
		return picture(name, bitmap, orientation);
	}

	/** The bitmap as a JPEG picture on the external storage, with the given EXIF orientation. */
	protected static File picture(String name, Bitmap bitmap, int orientation) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	/** The app's start, as a phone's launcher starts it. */
	protected ActivityController<MainActivity> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(MainActivity.class, intent);
	}

	/**
	 * From the main screen: takes a photo (the camera writes a w x h picture where it is asked
	 * to) and waits in the new project's editor until its picture is loaded and shown.
	 */
	protected EditPointActivity photoProject(MainActivity main, int w, int h, int orientation) throws Exception {
		tap(main, R.string.snapshot);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File taken = picture("taken.jpg", w, h, orientation);
		assertTrue(taken.renameTo(new File(PhoneMediaStore.path(output))));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		editor = startNext(main, EditPointActivity.class);
		return showSurface(editor.get());
	}

	/**
	 * From the main screen: a photo project with a text point ("hello") and an audio point (a file
	 * picked on the device), named by Ana. Returns the main screen.
	 */
	protected MainActivity namedProject(String name) throws Exception {
		MainActivity main = launch().get();
		EditPointActivity edit = photoProject(main, 400, 200, ExifInterface.ORIENTATION_NORMAL);
		CirclesView v = (CirclesView) edit.findViewById(R.id.circle_select);
		tap(edit, R.string.new_point);
		tap(edit, R.string.confirm);
		tap(edit, R.string.text);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.text_point)).setText("hello");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> TextDB.getInstance(app).getCountTable() == 1);
		settle();
		tap(edit, R.string.new_point);
		touch(v, 160, 211, 170, 211, 180, 211, 200, 211, 240, 211, 260, 211);
		settle();
		tap(edit, R.string.confirm);
		tap(edit, R.string.audio);
		shadowOf(dialog()).clickOnItem(1);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audioFile("song.mp3", 3000))));
		waitFor(() -> AudioDB.getInstance(app).getCountTable() == 1);
		settle();
		edit.getActionBar().getCustomView().findViewById(R.id.layout_actionbar_edit).performClick();
		d = dialog();
		((EditText) d.findViewById(R.id.name_project)).setText(name);
		((EditText) d.findViewById(R.id.author_project)).setText("Ana");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		v.pause();
		return main;
	}

	/** Waits for the editor's picture, then creates its surface as the compositor would. */
	protected static EditPointActivity showSurface(final EditPointActivity edit) throws Exception {
		waitFor(() -> edit.getProject() != null && edit.findViewById(R.id.circle_select) != null);
		settle();
		CirclesView view = (CirclesView) edit.findViewById(R.id.circle_select);
		view.surfaceCreated(view.getHolder());
		return edit;
	}

	/** A finger's touch on the view: down at the first point, moves through the others, up. */
	protected static void touch(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		int last = xy.length - 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
	}

	/** A finger held on (x, y) past the long-press timeout, then moved through xy and lifted. */
	protected static void longPress(View view, float x, float y, float... xy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		for (int i = 0; i < xy.length; i += 2) {
			x = xy[i];
			y = xy[i + 1];
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700 + i, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** An audio file on the device, as a recorder or another app leaves it. */
	protected static File audioFile(String name, int length) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		dir.mkdirs();
		File file = new File(dir, name);
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (i * 7);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	protected static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().visible();
	}

	/** The activity that the given one started last, now started by the host. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", next != null);
		assertTrue("started " + next.getComponent(), cls.getName().equals(next.getComponent().getClassName()));
		return start(cls, next);
	}
}
