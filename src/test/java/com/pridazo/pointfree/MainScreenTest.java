/*
 * Drives the main screen under Robolectric: the first-run wizard, the later launch that starts the
 * export-cleanup service, the three ways a picture becomes a project (camera, picked image, image
 * shared by another app) and the free edition's one-project limit. Content Uris for picked and
 * shared images come from PhoneMediaStore.add, and the tests check that the editor receives the
 * file path behind them. Dialog counts are taken over every dialog shown so far in a test, so
 * later assertions expect the cumulative totals.
 */
package com.pridazo.pointfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class MainScreenTest extends AppTestCase {

	@Test
	public void firstLaunchShowsTheWizardWithItsDotsAndExit() {
		MainActivity main = launch().get();
		WizardActivity wizard = startNext(main, WizardActivity.class).get();
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
		CirclePageIndicator dots = (CirclePageIndicator) wizard.findViewById(R.id.indicator);
		// The wizard's pager has five pages, matching the five dots that filledDot scans.
		assertEquals(5, pager.getAdapter().getCount());

		assertEquals(0, filledDot(dots));
		pager.setCurrentItem(3);
		assertEquals(3, filledDot(dots));

		// Back does not close the wizard; only its exit button does.
		wizard.onBackPressed();
		assertFalse(wizard.isFinishing());
		tap(wizard, R.string.wizard_exit);
		assertTrue(wizard.isFinishing());
	}

	/** The index of the one dot drawn filled. */
	private static int filledDot(CirclePageIndicator dots) {
		Bitmap bitmap = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
		dots.draw(new Canvas(bitmap));
		float gap = dots.getHeight();
		// The dots are taken to be one view height apart and centred, so with width 500 and height
		// 20 the first centre is (500 - 80) / 2 = 210 and the rest are at 230, 250, 270 and 290.
		float x = (dots.getWidth() - gap * 4) / 2f;
		int filled = -1;
		for (int i = 0; i < 5; i++) {
			if (bitmap.getPixel((int) (x + i * gap), dots.getHeight() / 2) == Color.WHITE) {
				// A second white dot fails the test; if none is white, -1 is returned.
				assertEquals(-1, filled);
				filled = i;
			}
		}
		return filled;
	}

	@Test
	public void laterLaunchShowsTheMainScreenAndClearsOldExportFiles() throws Exception {
		launch();
		// The first launch started the wizard; clearing it lets the second launch be checked for
		// starting no activity.
		shadowOf(app).clearNextStartedActivities();
		// The file is placed in the export cache folder so the cleanup started by the next launch
		// has something to remove.
		File old = new File(Exportation.getDirCacheExportation(app), "old.pt");
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile());

		MainActivity main = launch().get();
		assertNull(shadowOf(main).getNextStartedActivity());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("SERVICE_DELETE_FILES_EXPORTATION_FREE", service.getAction());
		// The recorded service intent is run by hand, and the test waits for the old file to
		// disappear.
		Robolectric.buildService(DeleteFilesService.class, service).create().startCommand(0, 1);
		waitFor(() -> !old.exists());
	}

	@Test
	public void photoBecomesAProjectWithItsPicture() throws Exception {
		EditPointActivity edit = photoProject(launch().get(), 400, 200, ExifInterface.ORIENTATION_NORMAL);
		Project project = ProjectDB.getInstance(app).recoverAll().get(0);
		Image image = ImageDB.getInstance(app).getImage(project.getIdImage());
		assertEquals(edit.getProject().getId(), project.getId());
		// The picture is stored under the app's private files folder, and its width, 400, is kept.
		assertTrue(new File(image.getUri()).getPath().startsWith(app.getFilesDir().getPath()));
		assertEquals(400, image.getWidth());
	}

	@Test
	public void pickedImageBecomesAProject() throws Exception {
		MainActivity main = launch().get();
		tap(main, R.string.upload);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = picture("picked.jpg", 300, 300, ExifInterface.ORIENTATION_NORMAL);
		// The pick result carries a content Uri from PhoneMediaStore; the editor must receive the
		// file path behind it.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneMediaStore.add(picked.getPath())));
		EditPointActivity edit = showSurface(startNext(main, EditPointActivity.class).get());
		assertEquals(picked.getPath(), edit.getIntent().getStringExtra(MainActivity.FILE_PATH));
		assertEquals(1, ProjectDB.getInstance(app).recoverAll().size());
	}

	@Test
	public void imageSharedByAnotherAppBecomesAProject() throws Exception {
		File shared = picture("shared.jpg", 300, 200, ExifInterface.ORIENTATION_NORMAL);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, PhoneMediaStore.add(shared.getPath()));
		send.setPackage(app.getPackageName());
		// The manifest must send an image ACTION_SEND addressed to this package to MainActivity.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		MainActivity main = start(MainActivity.class, send).get();
		EditPointActivity edit = showSurface(startNext(main, EditPointActivity.class).get());
		assertEquals(shared.getPath(), edit.getIntent().getStringExtra(MainActivity.FILE_PATH));
		assertEquals(1, ProjectDB.getInstance(app).recoverAll().size());
	}

	@Test
	public void snapshotStartsNoCameraWhileTheStorageIsUnavailable() {
		MainActivity main = launch().get();
		shadowOf(app).clearNextStartedActivities();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(main, R.string.snapshot);
		// With storage unmounted the snapshot button starts no camera activity.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void myProjectsAndInfoOpenTheirScreens() {
		MainActivity main = launch().get();
		startNext(main, WizardActivity.class);
		tap(main, R.string.my_projects);
		startNext(main, GalleryActivity.class);
		tap(main, R.string.info);
		AboutActivity about = startNext(main, AboutActivity.class).get();
		// The About screen shows the version text taken from the app.
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txt_version)).getText().toString());
	}

	@Test
	public void freeEditionRefusesASecondProject() throws Exception {
		MainActivity main = launch().get();
		photoProject(main, 200, 200, ExifInterface.ORIENTATION_NORMAL);
		shadowOf(app).clearNextStartedActivities();
		tap(main, R.string.snapshot);
		// After one project, snapshot, upload and a shared image each add one free edition dialog,
		// giving counts 1, 2 and 3.
		assertEquals(1, freeDialogs());
		tap(main, R.string.upload);
		assertEquals(2, freeDialogs());
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("b.jpg", 50, 50, 1)));
		start(MainActivity.class, send);
		assertEquals(3, freeDialogs());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(1, ProjectDB.getInstance(app).recoverAll().size());
	}

	/** How many dialogs told the user that the free edition holds one project. */
	private int freeDialogs() {
		// Idling the main looper lets pending dialogs show before they are counted.
		ShadowLooper.idleMainLooper();
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null message into "null", so dialogs without a message are
			// not counted and do not throw.
			if (dialog instanceof AlertDialog && app.getString(R.string.free_edition).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				count++;
			}
		}
		return count;
	}
}
