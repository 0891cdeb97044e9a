/*
 * Tests the file chooser that imports, deletes, renames and shares exported project files, driving
 * it through the app's own screens under Robolectric. A test starts with exportProject, which
 * makes the project "Trip", runs the export service and leaves two copies in Download: a whole
 * Trip.pt and a Trip_cut.pt cut to 2560 bytes. exportProject also sets galleryController and
 * gallery, which grid, deleteProject and chooser then use, so it must run before them. The row
 * helpers read each row back as a "name|data|date" string, so assertions compare what the adapter
 * renders. Several tests check the free edition's one-project limit through the free_edition
 * dialog and the project count.
 */
package com.pridazo.pointfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ImportTest extends AppTestCase {

	/**
	 * Set by exportProject and paused and stopped by chooser; the import test restarts it to see
	 * the gallery as it returns from the chooser.
	 */
	ActivityController<GalleryActivity> galleryController;
	GalleryActivity gallery;
	/**
	 * Resolved against Robolectric's external storage; exportProject creates the folder with
	 * mkdirs before copying into it.
	 */
	File download = new File(Environment.getExternalStorageDirectory(), "Download");
	File pt = new File(download, "Trip.pt");
	/**
	 * Trip_cut.pt is truncated to 2560 bytes, which the browse test expects to see shown as 2.50
	 * KB (2560 / 1024).
	 */
	File cut = new File(download, "Trip_cut.pt");

	/**
	 * A project made through the app (photo, text point, audio point, name), shared from the
	 * gallery; the file the export service writes is copied to Download, and a copy cut short.
	 */
	File exportProject() throws Exception {
		MainActivity main = namedProject("Trip");
		tap(main, R.string.my_projects);
		galleryController = startNext(main, GalleryActivity.class);
		gallery = galleryController.get();
		// Checking row 0 of the gallery grid starts its multi-choice action mode, so share is
		// fired from that mode's menu as a user would fire it.
		ActionMode mode = select(grid(), 0);
		mode.getMenu().performIdentifierAction(R.id.action_share, 0);
		mode.finish();
		Intent service;
		// Started services are drained in order until the export one appears; if the queue empties
		// first, getNextStartedService gives null and getAction throws, failing the test.
		do service = shadowOf(app).getNextStartedService(); while (!"SERVICE_MAKE_FILE_EXPORTATION_FREE".equals(service.getAction()));
		// Robolectric only records started services, so the export service is built and given its
		// start command by hand with the recorded intent.
		ServiceController<MakeFileProjectService> export = Robolectric.buildService(MakeFileProjectService.class, service).create().startCommand(0, 1);
		// The file is copied only after the service has stopped itself, the point at which the
		// test treats the export as finished.
		waitFor(() -> shadowOf(export.get()).isStoppedBySelf());
		// The single stored project is the one namedProject made, so index 0 is used.
		File file = Exportation.getFileProject(app, ProjectDB.getInstance(app).recoverAll().get(0));
		download.mkdirs();
		// Files.copy with no options throws if the target already exists, so exportProject runs
		// once per test.
		Files.copy(file.toPath(), pt.toPath());
		Files.copy(file.toPath(), cut.toPath());
		try (RandomAccessFile f = new RandomAccessFile(cut, "rw")) {
			// setLength keeps the first 2560 bytes and drops the rest; the import tests expect
			// this copy to be refused as "not a whole project file".
			f.setLength(2560);
		}
		// The exporter's own file is returned, not the Download copies, so the re-export test can
		// import from where Exportation writes.
		return file;
	}

	GridView grid() {
		return (GridView) gallery.findViewById(R.id.gridview_gallery);
	}

	/**
	 * Checking rows through setItemChecked starts the list's choice action mode; with no rows
	 * given it just returns the mode already running.
	 */
	static ActionMode select(AbsListView list, int... rows) {
		for (int row : rows) {
			list.setItemChecked(row, true);
		}
		// AbsListView keeps its action mode in the private field mChoiceActionMode and offers no
		// getter, so it is read by reflection; it is null while no mode runs.
		return ReflectionHelpers.getField(list, "mChoiceActionMode");
	}

	/** The gallery's delete, confirmed: the free edition then has room. */
	void deleteProject() throws Exception {
		select(grid(), 0).getMenu().performIdentifierAction(R.id.action_delete, 0);
		// The confirmation's positive button performs the delete; the test then waits until the
		// database holds no project.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ProjectDB.getInstance(app).recoverAll().isEmpty());
		settle();
	}

	/** The gallery's import action; the host stops the gallery under the chooser. */
	FileChooserActivity chooser() {
		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
		// The gallery is paused and stopped by hand so that the later restart().resume() runs the
		// lifecycle of coming back from the chooser.
		galleryController.pause().stop();
		return startNext(gallery, FileChooserActivity.class).get();
	}

	static void tap(FileChooserActivity chooser, String name) {
		ListView list = chooser.getListView();
		// The row is found by its shown name, so a tap follows the list's current sort and not a
		// fixed position.
		shadowOf(list).performItemClick(names(list).indexOf(name));
	}

	/** The rows as the list shows them: name, data and date. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// getView with a null convertView builds a fresh row per index, so the texts come from
			// the adapter even when the list has no laid-out children.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.file_name) + "|" + text(row, R.id.file_data) + "|" + text(row, R.id.file_date));
		}
		return rows;
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (String row : rows(list)) {
			// The name ends at the first '|'; for example "Trip_cut.pt|2.50 KB|date" gives
			// "Trip_cut.pt".
			names.add(row.substring(0, row.indexOf('|')));
		}
		return names;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	String media() {
		// Arrays.toString prints "null" for a missing folder, so the string stays comparable
		// before and after a refused import to prove no media file was written.
		return Arrays.toString(new File(Image.path(app)).list()) + Arrays.toString(new File(Audio.path(app)).list());
	}

	@Test
	public void browsesFoldersFirstThenPtFilesAndGoesUpToTheTopFolder() throws Exception {
		exportProject();
		new File(download, "Zoo").mkdir();
		new File(download, "notes.txt").createNewFile();
		FileChooserActivity chooser = chooser();
		ListView list = chooser.getListView();
		File storage = Environment.getExternalStorageDirectory();
		// The chooser opens at the external storage directory and titles itself with that folder's
		// name.
		assertEquals(storage.getName(), chooser.getTitle().toString());
		// The ".." row carries "Parent folder" in its data column and an empty date.
		assertEquals("..|Parent folder|", rows(list).get(0));
		assertTrue(names(list).contains("Download"));
		tap(chooser, "Download");
		// The expected date uses the default date-time format of the cut file's modification time,
		// the same value the row must show.
		String date = DateFormat.getDateTimeInstance().format(new Date(cut.lastModified()));
		// Folders come first, then .pt files, and notes.txt is not listed; "Trip.pt" sorts before
		// "Trip_cut.pt" because '.' comes before '_'.
		assertEquals(Arrays.asList("..", "Zoo", "Trip.pt", "Trip_cut.pt"), names(list));
		assertEquals("Trip_cut.pt|2.50 KB|" + date, rows(list).get(3));
		// Trip.pt's size depends on the exported content, so only the two-decimal KB format is
		// checked.
		assertTrue(rows(list).get(2).matches("Trip.pt\\|\\d+\\.\\d\\d KB\\|.+"));
		// A file is not imported while the gallery holds a project.
		tap(chooser, "Trip.pt");
		assertEquals(app.getString(R.string.free_edition), shadowOf(dialog()).getMessage());
		settle();
		assertEquals(1, ProjectDB.getInstance(app).recoverAll().size());
		// Tapping ".." goes back up to the storage folder, the same title as at the start.
		tap(chooser, "..");
		assertEquals(storage.getName(), chooser.getTitle().toString());
		// Browsing stops at the path's first folder, where no ".." row is shown.
		while (!names(list).isEmpty() && names(list).get(0).equals("..")) {
			shadowOf(list).performItemClick(0);
		}
		// A path such as "/a/b/c" splits into "", "a", "b", "c", so index 1 is the top folder,
		// where climbing must stop.
		assertEquals(storage.getPath().split(File.separator)[1], chooser.getTitle().toString());
		assertFalse(names(list).contains(".."));
	}

	@Test
	public void tappedFileIsImportedWithTheSameImagePointsTextAndAudio() throws Exception {
		exportProject();
		Project project = ProjectDB.getInstance(app).recoverAll().get(0);
		// The image and audio bytes are read before the delete, so the imported files can be
		// compared byte for byte.
		byte[] image = Files.readAllBytes(ImageDB.getInstance(app).getImage(project.getIdImage()).getFile().toPath());
		byte[] audio = Files.readAllBytes(new File(AudioDB.getInstance(app).recoverAll().get(0).getUri()).toPath());
		String points = points();
		deleteProject();
		FileChooserActivity chooser = chooser();
		tap(chooser, "Download");
		tap(chooser, "Trip.pt");
		// The latest dialog is the progress dialog the import shows; it is expected to show until
		// the chooser finishes.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> chooser.isFinishing());
		assertFalse(progress.isShowing());
		// The counter reads 1 of 1 because a single file was imported.
		assertEquals("Importing 1/1", text(progress.getWindow().getDecorView(), R.id.textView1));
		// Restarting the gallery makes it reload and show the imported project in its grid.
		galleryController.restart().resume();
		assertEquals(1, grid().getCount());
		assertEquals("Trip", text(grid().getAdapter().getView(0, null, grid()), R.id.gallery_name));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.include_gallery_gridview).getVisibility());
		project = ProjectDB.getInstance(app).recoverAll().get(0);
		assertEquals("Trip", project.getNameString());
		assertEquals("Ana", project.getAuthorString());
		assertArrayEquals(image, Files.readAllBytes(ImageDB.getInstance(app).getImage(project.getIdImage()).getFile().toPath()));
		assertEquals(points, points());
		// Imported points must reference the new project's id and not the id of the project
		// deleted before the import.
		assertEquals(project.getId(), PointDB.getInstance(app).recoverAll().get(0).getIdProject());
		Audio imported = AudioDB.getInstance(app).recoverAll().get(0);
		// The audio belongs to the second point and the text to the first, the same order they had
		// before the export.
		assertEquals(PointDB.getInstance(app).recoverAll().get(1).getId(), imported.getIdPoint());
		assertArrayEquals(audio, Files.readAllBytes(new File(imported.getUri()).toPath()));
		assertEquals(PointDB.getInstance(app).recoverAll().get(0).getId(), TextDB.getInstance(app).recoverAll().get(0).getIdPoint());
	}

	/** Each point's type, position and radius, and the texts. */
	String points() {
		StringBuilder s = new StringBuilder();
		for (Point p : PointDB.getInstance(app).recoverAll()) {
			s.append(p.getType()).append(" ").append(p.getPx()).append(",").append(p.getPy()).append(" ").append(p.getRadius()).append("; ");
		}
		// Point ids are left out so the string matches across an import that gives new ids; the
		// first text row is read, so at least one text must exist.
		return s.append(TextDB.getInstance(app).recoverAll().get(0).getContent()).toString();
	}

	@Test
	public void fileCutShortOrGoneIsRefusedAndNothingIsImported() throws Exception {
		exportProject();
		deleteProject();
		String media = media();
		FileChooserActivity chooser = chooser();
		tap(chooser, "Download");
		tap(chooser, "Trip_cut.pt");
		// The toast names the full path of the refused file.
		waitFor(() -> (cut.getPath() + " is not a whole project file").equals(ShadowToast.getTextOfLatestToast()));
		// A file deleted after the list was shown.
		assertTrue(pt.delete());
		tap(chooser, "Trip.pt");
		waitFor(() -> (pt.getPath() + " is not a whole project file").equals(ShadowToast.getTextOfLatestToast()));
		// A refused file keeps the chooser open, and the checks below find no project, image,
		// point or media file written.
		assertFalse(chooser.isFinishing());
		assertTrue(ProjectDB.getInstance(app).recoverAll().isEmpty());
		assertTrue(ImageDB.getInstance(app).recoverAll().isEmpty());
		assertTrue(PointDB.getInstance(app).recoverAll().isEmpty());
		assertEquals(media, media());
	}

	@Test
	public void importsSeveralUpToTheFirstBrokenOneThenRefusesWhileTheGalleryIsFull() throws Exception {
		exportProject();
		deleteProject();
		FileChooserActivity chooser = chooser();
		tap(chooser, "Download");
		// Row 0 is "..", so rows 1 and 2 are Trip.pt and Trip_cut.pt in that order.
		ActionMode mode = select(chooser.getListView(), 1, 2);
		// performIdentifierAction returns true only when the menu item is handled.
		assertTrue(mode.getMenu().performIdentifierAction(R.id.action_import_import_n, 0));
		waitFor(() -> (cut.getPath() + " is not a whole project file").equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(chooser.isFinishing());
		// Trip.pt is imported before the cut file fails, so its project and its two points stay.
		assertEquals("Trip", ProjectDB.getInstance(app).recoverAll().get(0).getNameString());
		assertEquals(2, PointDB.getInstance(app).recoverAll().size());
		// The failed import ends the selection: no row stays checked.
		assertEquals(0, chooser.getListView().getCheckedItemCount());
		// The same two files again: the gallery now holds a project, so the free edition dialog
		// appears and the count stays one.
		select(chooser.getListView(), 1, 2).getMenu().performIdentifierAction(R.id.action_import_import_n, 0);
		assertEquals(app.getString(R.string.free_edition), shadowOf(dialog()).getMessage());
		settle();
		assertEquals(1, ProjectDB.getInstance(app).recoverAll().size());
	}

	@Test
	public void deletesOneFileThenSeveralAfterConfirmation() throws Exception {
		exportProject();
		// A third file, Copy.pt, sorts first among the .pt files and is the one deleted alone.
		Files.copy(pt.toPath(), new File(download, "Copy.pt").toPath());
		FileChooserActivity chooser = chooser();
		ListView list = chooser.getListView();
		tap(chooser, "Download");
		// The select item puts the chooser into selection mode, so the next tap checks Copy.pt
		// instead of opening it.
		chooser.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_item));
		tap(chooser, "Copy.pt");
		// No rows are passed, so select returns the mode the tap started.
		assertTrue(select(list).getMenu().performIdentifierAction(R.id.action_delete_import, 0));
		AlertDialog confirm = dialog();
		assertEquals(app.getString(R.string.alert_dialog_message_remove_file), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> names(list).equals(Arrays.asList("..", "Trip.pt", "Trip_cut.pt")));
		assertFalse(new File(download, "Copy.pt").exists());
		// After Copy.pt is gone, rows 1 and 2 are Trip.pt and Trip_cut.pt, deleted together with
		// the plural confirmation.
		assertTrue(select(list, 1, 2).getMenu().performIdentifierAction(R.id.action_delete_import_n, 0));
		confirm = dialog();
		assertEquals(app.getString(R.string.alert_dialog_message_remove_files), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> names(list).equals(Arrays.asList("..")));
		// This test makes no Zoo folder or notes.txt, so Download is empty once both .pt files are
		// deleted.
		assertEquals(0, download.list().length);
	}

	static void rename(ListView list, String to) throws Exception {
		// Row 1 is always Trip.pt here; its edit field shows the name without ".pt".
		assertTrue(select(list, 1).getMenu().performIdentifierAction(R.id.action_rename_import, 0));
		AlertDialog rename = dialog();
		EditText name = (EditText) rename.findViewById(R.id.dialog_text_edit_file);
		assertEquals("Trip", name.getText().toString());
		name.setText(to);
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void renamesAFileKeepingPtButNotOntoAnother() throws Exception {
		exportProject();
		FileChooserActivity chooser = chooser();
		ListView list = chooser.getListView();
		tap(chooser, "Download");
		rename(list, "Trip_cut");
		// Renaming onto "Trip_cut" would clash with Trip_cut.pt, so the cut file keeps its 2560
		// bytes and Trip.pt stays.
		assertEquals(2560, cut.length());
		assertTrue(pt.exists());
		assertNotEquals("Renamed", ShadowToast.getTextOfLatestToast());
		rename(list, "Holiday");
		// ".pt" is appended to the new name and the list re-sorts, putting "Holiday.pt" before
		// "Trip_cut.pt".
		assertEquals(Arrays.asList("..", "Holiday.pt", "Trip_cut.pt"), names(list));
		assertTrue(new File(download, "Holiday.pt").exists());
		assertFalse(pt.exists());
		assertEquals("Renamed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chooserClosesWhileTheStorageIsUnavailable() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted the chooser finishes as soon as it starts.
		assertTrue(start(FileChooserActivity.class, new Intent(app, FileChooserActivity.class)).get().isFinishing());
	}

	@Test
	public void sharesAFileThroughAChooser() throws Exception {
		exportProject();
		FileChooserActivity chooser = chooser();
		tap(chooser, "Download");
		assertTrue(select(chooser.getListView(), 1).getMenu().performIdentifierAction(R.id.action_share_import, 0));
		// Sharing row 1, Trip.pt, starts a chooser that wraps the send intent.
		Intent started = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
		// The send intent is aimed at the mail app's package and carries the file Uri of Trip.pt.
		assertEquals(MAIL, send.getPackage());
		assertEquals(Uri.fromFile(pt), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The .pt rule: a point left empty (its audio removed) is exported again as empty. */
	@Test
	public void reExportAfterRemovingAnAudioImportsThePointEmpty() throws Exception {
		File file = exportProject();
		// Removing the audio leaves the second point with no content.
		AudioDB.getInstance(app).delete(app, AudioDB.getInstance(app).recoverAll().get(0));
		Project project = ProjectDB.getInstance(app).recoverAll().get(0);
		// The export runs directly, not through the service, and the import below reads the path
		// the first export wrote.
		new Exportation(project.getId(), app).export();
		ProjectDB.getInstance(app).delete(app, project);
		// importar returns true when the file is taken whole.
		assertTrue(new Importation(file.getPath(), app).importar());
		assertEquals(1, ProjectDB.getInstance(app).recoverAll().size());
		// The emptied point comes back with type 0, and no audio row is created for it.
		assertEquals(0, PointDB.getInstance(app).recoverAll().get(1).getType());
		assertTrue(AudioDB.getInstance(app).recoverAll().isEmpty());
		assertEquals("hello", TextDB.getInstance(app).recoverAll().get(0).getContent());
	}
}
