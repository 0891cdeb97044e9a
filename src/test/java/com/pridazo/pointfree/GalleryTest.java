/*
 * Drives the project gallery under Robolectric. Projects are opened from main's my-projects entry,
 * selected in the grid and acted on through the grid's choice action mode, the options menu and a
 * popup. Services the gallery starts are taken from the shadow application and run by hand, since
 * Robolectric only records them. twoProjects reaches a two-project state the only way the app
 * offers: it exports one project under two names, deletes it, then imports both files. Checks read
 * the ProjectDB, ImageDB, PointDB, TextDB and AudioDB rows and the files on disk.
 */
package com.pridazo.pointfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryTest extends AppTestCase {

	/**
	 * Stays null unless a test sets it with namedProject; gallery() then launches main itself.
	 */
	private MainActivity main;

	private static void name(AlertDialog d, String name, String author) {
		((EditText) d.findViewById(R.id.name_project)).setText(name);
		((EditText) d.findViewById(R.id.author_project)).setText(author);
		// Fills and accepts the naming dialog, which is shared by creation and rename.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private ActivityController<GalleryActivity> gallery() {
		if (main == null) {
			main = launch().get();
		}
		tap(main, R.string.my_projects);
		return startNext(main, GalleryActivity.class);
	}

	private static GridView grid(Activity g) {
		return (GridView) g.findViewById(R.id.gridview_gallery);
	}

	private static void option(Activity a, int id) {
		// Calls the handler directly with the item from the shadow's options menu, not through a
		// real menu tap.
		a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
	}

	/** A tap on an item of the selection mode that the grid or list opened. */
	private static void action(View list, int id) {
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		// The assertion fails when the action mode does not handle the id.
		assertTrue(mode.getMenu().performIdentifierAction(id, 0));
	}

	/** The next service the app started with that action, run as the phone runs it. */
	private Intent service(Class<? extends android.app.Service> cls, String action) {
		// Skips started services with other actions. If none matches, the queue runs out and the
		// loop fails on a null intent.
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!action.equals(intent.getAction()));
		// The intent is rebuilt into a live service and given one start command, flags 0 and
		// startId 1.
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		return intent;
	}

	/** Shares the selected project and waits for its export file. */
	private File share(GalleryActivity g) throws Exception {
		// The project is read from the selected position before the action, because the export
		// file is named after it.
		Project project = ProjectDB.getInstance(app).getByPosition(g.items.get(0));
		action(grid(g), R.id.action_share);
		service(MakeFileProjectService.class, "SERVICE_MAKE_FILE_EXPORTATION_FREE");
		File file = Exportation.getFileProject(app, project);
		// The export is written in the background, so the file is awaited until it has bytes.
		waitFor(() -> file.length() > 0);
		settle();
		return file;
	}

	private static void confirm() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void waitForEmpty(GalleryActivity g) throws Exception {
		waitFor(() -> g.findViewById(R.id.include_gallery_empty).isShown());
	}

	/**
	 * Two projects as the app itself comes to hold them: one project exported under two names,
	 * deleted, then both files imported at once into the empty gallery.
	 */
	private GalleryActivity twoProjects() throws Exception {
		main = namedProject("Trip");
		ActivityController<GalleryActivity> ctl = gallery();
		GalleryActivity g = ctl.get();
		grid(g).setItemChecked(0, true);
		// The first export is written as Trip.pt; after the rename, the second is written as
		// Walk.pt.
		share(g);
		action(grid(g), R.id.action_rename);
		name(dialog(), "Walk", "Ana");
		share(g);
		// Deleting leaves the gallery empty, while both exports stay in the cache for the import.
		action(grid(g), R.id.action_delete);
		confirm();
		waitForEmpty(g);
		option(g, R.id.action_import);
		FileChooserActivity chooser = startNext(g, FileChooserActivity.class).get();
		// The gallery is paused and stopped while the chooser is in front, as on a phone, and
		// restarted at the end so it reloads.
		ctl.pause().stop();
		ListView list = chooser.getListView();
		// Opening the external cache folder and then the exportation folder leads to the two
		// exported files.
		list.performItemClick(null, row(list, app.getExternalCacheDir().getName()), 0);
		list.performItemClick(null, row(list, Exportation.FOLDER_EXPORTATION), 0);
		list.setItemChecked(row(list, "Trip.pt"), true);
		list.setItemChecked(row(list, "Walk.pt"), true);
		action(list, R.id.action_import_import_n);
		waitFor(chooser::isFinishing);
		ctl.restart().resume();
		settle();
		return g;
	}

	/**
	 * Scans rows by name; the name must be listed, or the scan runs past the end of the list.
	 */
	private static int row(ListView list, String name) {
		int i = 0;
		while (!((Item) list.getItemAtPosition(i)).getName().equals(name)) {
			i++;
		}
		return i;
	}

	/** The project's image and audio files, which deleting it must remove. */
	private List<File> files() {
		// One image file per project plus each audio copy: one project from namedProject yields
		// two files, and twoProjects yields four.
		List<File> files = new ArrayList<>();
		for (Image image : ImageDB.getInstance(app).recoverAll()) {
			files.add(image.getFile());
		}
		for (Audio audio : AudioDB.getInstance(app).recoverAll()) {
			files.add(new File(audio.getUri()));
		}
		return files;
	}

	private void assertAllDeleted(GalleryActivity g, List<File> files) {
		// No bytes left: a decode of a missing file leaves an empty one on this host, not on a phone.
		for (File file : files) {
			assertEquals(file.getPath(), 0, file.length());
		}
		assertEquals(0, ProjectDB.getInstance(app).recoverAll().size());
		assertEquals(0, ImageDB.getInstance(app).recoverAll().size());
		assertEquals(0, PointDB.getInstance(app).getCountTable());
		assertEquals(0, TextDB.getInstance(app).getCountTable());
		assertEquals(0, AudioDB.getInstance(app).getCountTable());
		// The gallery must fall back to its empty state, with selection hidden.
		assertFalse(g.findViewById(R.id.include_gallery_gridview).isShown());
		assertFalse(shadowOf(g).getOptionsMenu().findItem(R.id.action_select_item).isVisible());
	}

	@Test
	public void emptyGalleryLinksToTheWebsite() {
		GalleryActivity g = gallery().get();
		ViewGroup empty = (ViewGroup) g.findViewById(R.id.include_gallery_empty);
		assertTrue(empty.isShown());
		assertFalse(g.findViewById(R.id.include_gallery_gridview).isShown());
		assertFalse(shadowOf(g).getOptionsMenu().findItem(R.id.action_select_item).isVisible());
		// The empty layout's second child opens the DownloadProject link in a viewer.
		empty.getChildAt(1).performClick();
		Intent link = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(g.getString(R.string.DownloadProject), link.getData().toString());
	}

	@Test
	public void galleryHoldsTheAdBannerBelowItsContent() {
		GalleryActivity g = gallery().get();
		assertTrue(g.findViewById(R.id.adView) instanceof AdView);
		assertTrue(g.findViewById(R.id.adView).isShown());
		// The empty content keeps a height, so the banner sits below it instead of filling the
		// screen.
		assertTrue(g.findViewById(R.id.include_gallery_empty).getHeight() > 0);
	}

	@Test
	public void openingTheGalleryClearsCachedAudioCopies() throws Exception {
		// One audio copy and one export file are placed in the caches before the gallery opens.
		File copy = new File(Audio.getCopyFromInternal(audioFile("song.mp3", 300).getPath(), app));
		File export = new File(Exportation.getDirCacheExportation(app), "Trip.pt");
		export.getParentFile().mkdirs();
		assertTrue(copy.exists() && export.createNewFile());
		gallery();
		service(DeleteFilesService.class, "SERVICE_DELETE_FILES_CACHE_FREE");
		// The delete service clears audio copies but must keep exports.
		waitFor(() -> !copy.exists());
		assertTrue(export.exists());
	}

	@Test
	public void gridShowsEachProjectImageAndName() throws Exception {
		main = namedProject("Trip");
		GalleryActivity g = gallery().get();
		assertTrue(grid(g).isShown());
		assertFalse(g.findViewById(R.id.include_gallery_empty).isShown());
		View cell = grid(g).getChildAt(0);
		assertEquals("Trip", ((TextView) cell.findViewById(R.id.gallery_name)).getText().toString());
		Bitmap image = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.gallery_image)).getDrawable()).getBitmap();
		int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
		// The thumbnail's centre must come out blue, the colour of the project's picture.
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
	}

	@Test
	public void tapOpensTheProject() throws Exception {
		main = namedProject("Trip");
		GalleryActivity g = gallery().get();
		grid(g).performItemClick(grid(g).getChildAt(0), 0, 0);
		Intent open = shadowOf(g).getNextStartedActivity();
		assertEquals(VisualizeActivity.class.getName(), open.getComponent().getClassName());
		// The POSITION extra carries the project's id, not its place in the grid.
		assertEquals(ProjectDB.getInstance(app).recoverAll().get(0).getId(), open.getIntExtra("POSITION", -1));
	}

	@Test
	public void selectAllThenDeselectAll() throws Exception {
		GalleryActivity g = twoProjects();
		assertEquals(2, grid(g).getChildCount());
		option(g, R.id.action_select_item);
		// The select option opens the spinner's popup; g.items then lists the checked positions in
		// order.
		popup(g, R.id.SelectAll);
		assertEquals(2, grid(g).getCheckedItemCount());
		assertEquals(Arrays.asList(0, 1), g.items);
		popup(g, R.id.DeselectAll);
		assertEquals(0, grid(g).getCheckedItemCount());
		assertTrue(g.items.isEmpty());
	}

	private static void popup(GalleryActivity g, int id) {
		g.findViewById(R.id.SpinnerGallery).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
	}

	@Test
	public void deleteOneProjectAfterConfirming() throws Exception {
		main = namedProject("Trip");
		GalleryActivity g = gallery().get();
		List<File> files = files();
		assertEquals(2, files.size());
		grid(g).setItemChecked(0, true);
		action(grid(g), R.id.action_delete);
		// The negative answer keeps the project, so the second delete is still offered the same
		// selection.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(1, ProjectDB.getInstance(app).recoverAll().size());
		action(grid(g), R.id.action_delete);
		confirm();
		waitForEmpty(g);
		assertAllDeleted(g, files);
	}

	@Test
	public void deleteSeveralProjects() throws Exception {
		GalleryActivity g = twoProjects();
		List<File> files = files();
		// Each project holds two points, so two projects give four point rows.
		assertEquals(4, files.size());
		assertEquals(4, PointDB.getInstance(app).getCountTable());
		grid(g).setItemChecked(0, true);
		grid(g).setItemChecked(1, true);
		action(grid(g), R.id.action_delete_n);
		confirm();
		waitForEmpty(g);
		assertAllDeleted(g, files);
	}

	@Test
	public void editOpensTheEditorOnTheProjectTappedInSelectMode() throws Exception {
		main = namedProject("Trip");
		GalleryActivity g = gallery().get();
		option(g, R.id.action_select_item);
		grid(g).performItemClick(grid(g).getChildAt(0), 0, 0);
		assertEquals(Arrays.asList(0), g.items);
		action(grid(g), R.id.action_edit);
		Intent edit = shadowOf(g).getNextStartedActivity();
		assertEquals(EditPointActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(ProjectDB.getInstance(app).recoverAll().get(0).getId(), edit.getIntExtra("POSITION", -1));
		assertEquals(4, edit.getIntExtra("parent_activity", -1));
	}

	@Test
	public void renameChangesTheRowAndTheGrid() throws Exception {
		main = namedProject("Trip");
		GalleryActivity g = gallery().get();
		grid(g).setItemChecked(0, true);
		action(grid(g), R.id.action_rename);
		AlertDialog d = dialog();
		// The rename dialog opens prefilled with the current name and author.
		assertEquals("Trip", ((EditText) d.findViewById(R.id.name_project)).getText().toString());
		assertEquals("Ana", ((EditText) d.findViewById(R.id.author_project)).getText().toString());
		name(d, "Walk", "Bea");
		settle();
		Project project = ProjectDB.getInstance(app).recoverAll().get(0);
		assertEquals("Walk", project.getNameString());
		assertEquals("Bea", project.getAuthorString());
		assertEquals("Walk", ((TextView) grid(g).getChildAt(0).findViewById(R.id.gallery_name)).getText().toString());
	}

	@Test
	public void detailsShowNameAuthorAndDate() throws Exception {
		main = namedProject("Trip");
		GalleryActivity g = gallery().get();
		grid(g).setItemChecked(0, true);
		action(grid(g), R.id.action_details);
		String text = ((TextView) dialog().findViewById(R.id.dialog_description)).getText().toString();
		assertTrue(text, text.contains(": Trip\n") && text.contains(": Ana\n"));
		// Any four-digit run in the text counts as the date.
		assertTrue(text, text.matches("(?s).*\\d{4}.*"));
	}

	@Test
	public void shareExportsTheProjectThroughAChooser() throws Exception {
		main = namedProject("Trip");
		GalleryActivity g = gallery().get();
		grid(g).setItemChecked(0, true);
		File file = share(g);
		Intent chooser = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The send intent goes to the MAIL package and attaches the export file's Uri.
		assertEquals(MAIL, send.getPackage());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The export must hold more than the image alone.
		assertTrue(file.length() > new File(ImageDB.getInstance(app).recoverAll().get(0).getUri()).length());
	}

	@Test
	public void importOpensTheFileChooser() {
		GalleryActivity g = gallery().get();
		option(g, R.id.action_import);
		assertEquals(FileChooserActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
	}
}
