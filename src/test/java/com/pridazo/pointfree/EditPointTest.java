/*
 * Drives the point editor under Robolectric as a user would. Each test builds a photo project,
 * places circles on the CirclesView by tapping, pinching and dragging, and attaches text or audio
 * through the editor's dialogs. It then checks the PointDB, TextDB, AudioDB, ImageDB and ProjectDB
 * rows and the files on disk. The helpers share the main, edit and view fields, so newProject, or
 * a test's own launch and photoProject, must run before any helper that touches edit or view.
 * Touches are hand-built MotionEvents, dialog clicks are flushed through the main looper, and
 * background work is awaited with waitFor before any assertion.
 */
package com.pridazo.pointfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class EditPointTest extends AppTestCase {

	/**
	 * Set by newProject or directly by a test; editFromGallery replaces edit and view with the
	 * reopened editor, so helpers always act on the latest one.
	 */
	private MainActivity main;
	private EditPointActivity edit;
	private CirclesView view;

	/** A new project on a 400x200 photo, shown 320x160 in the middle of a 320x422 view. */
	private void newProject() throws Exception {
		main = launch().get();
		edit = photoProject(main, 400, 200, ExifInterface.ORIENTATION_NORMAL);
		view = (CirclesView) edit.findViewById(R.id.circle_select);
	}

	/**
	 * The new circle appears at the view's centre, where tapPoint and longPress later look for it.
	 * Confirming there succeeds only while no other point lies under it, so a second newPoint
	 * without moving is refused as colliding.
	 */
	private void newPoint() {
		tap(edit, R.string.new_point);
		tap(edit, R.string.confirm);
	}

	/**
	 * The wait needs exactly one text row, so this helper fits only a project's first text point;
	 * the null handling circle marks the editor back at rest after saving.
	 */
	private void textPoint(String content) throws Exception {
		newPoint();
		tap(edit, R.string.text);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.text_point)).setText(content);
		press(d, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> TextDB.getInstance(app).getCountTable() == 1 && view.getHandlingCircle() == null);
	}

	/** An audio point, its file picked on the device and handed over as a content Uri. */
	private File audioPoint() throws Exception {
		newPoint();
		tap(edit, R.string.audio);
		// Item 1 of the two audio choices picks a file from the device; item 0, used by
		// startRecording, opens the recorder.
		shadowOf(dialog()).clickOnItem(1);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File file = audioFile("song.mp3", 3000);
		// The file is registered with PhoneMediaStore so the result carries a content Uri, as a
		// real picker returns, rather than a plain path.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneMediaStore.add(file.getPath())));
		// The audio row alone is not enough: the wait also needs the first circle to carry a
		// non-zero id before the point is used.
		waitFor(() -> AudioDB.getInstance(app).getCountTable() == 1 && view.getCircleList().get(0).getId() != 0);
		return file;
	}

	/** Opens the recorder on a new point and taps record; returns the recorder's dialog. */
	private Dialog startRecording() {
		newPoint();
		tap(edit, R.string.audio);
		shadowOf(dialog()).clickOnItem(0);
		// The recorder dialog shows only after the main looper runs, so getLatestDialog returns it
		// and not the list of choices.
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		// A first click on the chronometer starts recording; recordsAudio clicks it a second time
		// to stop.
		d.findViewById(R.id.layout_chronometer).performClick();
		return d;
	}

	/** Starts recording on a new point; the recorder writes its file as a microphone would. */
	private File record() throws Exception {
		startRecording();
		// The shadow recorder writes no sound, so a generated file is copied to the output path
		// the dialog gave it, letting later checks compare bytes. Files.copy throws if that path
		// already exists, so the recorder must not have created it yet.
		MediaRecorder recorder = ReflectionHelpers.getStaticField(RecordAudioDialog.class, "mRecorder");
		File recorded = new File(shadowOf(recorder).getOutputPath());
		Files.copy(audioFile("voice", 2000).toPath(), recorded.toPath());
		return recorded;
	}

	/**
	 * Tests hold a single point, so the first PointDB row is the one under test.
	 */
	private Point point() {
		return PointDB.getInstance(app).recoverAll().get(0);
	}

	/**
	 * Reads only the view's own visibility flag, not whether its parents are shown as isShown
	 * would.
	 */
	private boolean shows(int id) {
		return edit.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A dialog button pressed; the dialog hands the click on through the main looper. */
	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void click(int button) {
		// Acts on whatever dialog() returns at that moment, the dialog most recently shown.
		press(dialog(), button);
	}

	private static void assertSameBytes(File expected, String path) throws Exception {
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(new File(path).toPath()));
	}

	/** Taps the point at the view's centre and waits for its content. */
	private void tapPoint() throws Exception {
		// (160, 211) is the middle of the 320x422 view, 422 / 2 = 211, where newPoint placed the
		// circle.
		touch(view, 160, 211);
		// The tap is done once the editor has loaded the point's content into its text or audio
		// field.
		waitFor(() -> edit.text != null || edit.audio != null);
	}

	/** A finger's drag through xy, its moves a frame apart as a phone reports them. */
	private void drag(float... xy) throws Exception {
		// Event times step 20 ms per array index and the index steps by 2, so moves are 40 ms
		// apart, matching the real 40 ms sleep. For example, drag(160, 211, 180, 211) sends DOWN
		// at t, MOVE at t + 40 and UP at t + 80.
		long t = SystemClock.uptimeMillis();
		int action = MotionEvent.ACTION_DOWN;
		for (int i = 0; i < xy.length; i += 2) {
			// Only the first pair is sent as DOWN; every later pair becomes a MOVE.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xy[i], xy[i + 1], 0));
			action = MotionEvent.ACTION_MOVE;
			Thread.sleep(40);
		}
		// UP repeats the last pair, so xy needs an even length with at least one pair.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length * 20, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	/** Two fingers on the line y = 211, their span going from `from` to `to`, around x = 160. */
	private void pinch(float from, float to) {
		// The order is first finger down, second pointer down with index 1 shifted into the
		// action, ten moves, second pointer up, then first up.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, from, 1));
		view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, from, 2));
		for (int i = 1; i <= 10; i++) {
			// The span moves linearly in ten steps; pinch(300, 180) gives 288, 276 and so on down
			// to 180 at t + 100.
			view.dispatchTouchEvent(fingers(t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 2));
		}
		view.dispatchTouchEvent(fingers(t + 200, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to, 2));
		view.dispatchTouchEvent(fingers(t + 210, MotionEvent.ACTION_UP, to, 1));
	}

	/**
	 * Pointer 0 sits at 160 - span / 2 and pointer 1 at 160 + span / 2, so a span of 300 puts them
	 * at x = 10 and x = 310. With count 1, only the left finger remains.
	 */
	private static MotionEvent fingers(long t, int action, float span, int count) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 160 + (i == 0 ? -span : span) / 2;
			coords[i].y = 211;
		}
		// Arguments after the coordinates are metaState 0, buttonState 0, x and y precision 1,
		// deviceId 0, edgeFlags 0, source 0 and flags 0.
		return MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The colour the surface shows last at (x, y). */
	private int drawn(int x, int y) throws Exception {
		// Settling first lets pending frames be posted, so the frame read is the one after the
		// last action.
		settle();
		ShadowPhoneSurfaceView surface = Shadow.extract(view);
		// The mask drops alpha, so callers compare against 0xRRGGBB values.
		return surface.getPostedFrame().getPixel(x, y) & 0xFFFFFF;
	}

	/** The action bar's done: the dialog that names the new project. */
	private AlertDialog naming() {
		// The done control is the action bar's custom view, not a menu item, so it is clicked
		// directly.
		edit.getActionBar().getCustomView().findViewById(R.id.layout_actionbar_edit).performClick();
		return dialog();
	}

	private void nameProject(String name, String author) {
		AlertDialog d = naming();
		((EditText) d.findViewById(R.id.name_project)).setText(name);
		((EditText) d.findViewById(R.id.author_project)).setText(author);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** My projects -> the gallery -> the project selected -> edit. */
	private void editFromGallery() throws Exception {
		// The current view is paused before the gallery takes over; the old editor is left behind.
		view.pause();
		tap(main, R.string.my_projects);
		GalleryActivity gallery = startNext(main, GalleryActivity.class).get();
		GridView grid = (GridView) gallery.findViewById(R.id.gridview_gallery);
		// Checking item 0 opens the grid's choice action mode, read from its private field, and
		// its edit item then starts a new editor.
		grid.setItemChecked(0, true);
		ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(R.id.action_edit, 0);
		// From here on, edit and view point at the editor started from the gallery.
		edit = showSurface(startNext(gallery, EditPointActivity.class).get());
		view = (CirclesView) edit.findViewById(R.id.circle_select);
	}

	@Test
	public void createsProjectFromRotatedPhoto() throws Exception {
		main = launch().get();
		// A 400x200 photo tagged ROTATE_90 must be stored already turned, taller than wide, with
		// the image row holding the decoded size.
		edit = photoProject(main, 400, 200, ExifInterface.ORIENTATION_ROTATE_90);
		view = (CirclesView) edit.findViewById(R.id.circle_select);
		Image image = ImageDB.getInstance(app).recoverAll().get(0);
		assertTrue(image.getUri().startsWith(app.getFilesDir().getPath()));
		Bitmap stored = BitmapFactory.decodeFile(image.getUri());
		assertTrue(stored.getHeight() > stored.getWidth());
		assertEquals(stored.getWidth(), image.getWidth());
		assertEquals(stored.getHeight(), image.getHeight());
		Project project = ProjectDB.getInstance(app).recoverAll().get(0);
		assertEquals(image.getId(), project.getIdImage());
		assertEquals(app.getString(R.string.project_unknown_name), project.getNameString());
	}

	@Test
	public void placesResizesAndConfirmsPointShowingCollision() throws Exception {
		newProject();
		// The first point occupies the centre, so the next new circle lands on top of it.
		textPoint("first");
		tap(edit, R.string.new_point);
		// While it overlaps the first point, the new circle is drawn at the centre in 0xB71C1C,
		// and confirming is refused with the colliding toast.
		assertEquals(0xB71C1C, drawn(160, 211));
		tap(edit, R.string.confirm);
		assertEquals(app.getString(R.string.toast_colliding), ShadowToast.getTextOfLatestToast());
		assertTrue(shows(R.id.include_editpoint_state_move));
		// Narrowing the two fingers from 300 to 180 apart must shrink the circle to a radius
		// between 20 and 30.
		pinch(300, 180);
		settle();
		float radius = view.getHandlingCircle().getShape().getRadius();
		assertTrue("radius " + radius, radius < 30 && radius > 20);
		// An 80 px drag right to x = 240 clears the first point; the circle is then drawn there in
		// 0xE0E0E0 and confirming moves on to choosing content.
		drag(160, 211, 180, 211, 200, 211, 220, 211, 240, 211);
		assertEquals(0xE0E0E0, drawn(240, 211));
		tap(edit, R.string.confirm);
		assertTrue(shows(R.id.include_editpoint_state_content));
	}

	@Test
	public void addsText() throws Exception {
		newProject();
		textPoint("hello");
		Text text = TextDB.getInstance(app).recoverAll().get(0);
		assertEquals("hello", text.getContent());
		assertEquals(point().getId(), text.getIdPoint());
		// Type 2 marks a text point; the audio tests expect 1, and the removal tests expect 0.
		assertEquals(2, point().getType());
		assertTrue(shows(R.id.include_editpoint_state_create));
	}

	@Test
	public void recordsAudio() throws Exception {
		newProject();
		File recorded = record();
		// The second click on the chronometer stops recording, and the clip is then saved as the
		// point's audio.
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_chronometer).performClick();
		waitFor(() -> AudioDB.getInstance(app).getCountTable() == 1);
		Audio audio = AudioDB.getInstance(app).recoverAll().get(0);
		// The stored uri lies under Audio.path, and its bytes must equal the recorded file's
		// bytes.
		assertTrue(audio.getUri().startsWith(Audio.path(app)));
		assertSameBytes(recorded, audio.getUri());
		assertEquals(point().getId(), audio.getIdPoint());
		assertEquals(1, point().getType());
	}

	@Test
	public void addsAudioFromDevice() throws Exception {
		newProject();
		File file = audioPoint();
		Audio audio = AudioDB.getInstance(app).recoverAll().get(0);
		assertTrue(audio.getUri().startsWith(Audio.path(app)));
		assertSameBytes(file, audio.getUri());
		assertEquals(1, point().getType());
	}

	@Test
	public void editsText() throws Exception {
		newProject();
		textPoint("old");
		tapPoint();
		assertTrue(shows(R.id.include_editpoint_state_text));
		tap(edit, R.string.edit_text);
		AlertDialog d = dialog();
		EditText field = (EditText) d.findViewById(R.id.text_point);
		assertEquals("old", field.getText().toString());
		field.setText("new");
		press(d, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "new".equals(TextDB.getInstance(app).recoverAll().get(0).getContent()));
	}

	@Test
	public void playsAudio() throws Exception {
		newProject();
		audioPoint();
		Uri uri = Uri.parse(AudioDB.getInstance(app).recoverAll().get(0).getUri());
		// ShadowMediaPlayer plays only sources with registered media info; MediaInfo(5000, 0)
		// gives a 5000 ms clip that prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
		tapPoint();
		assertTrue(shows(R.id.include_editpoint_state_audio));
		tap(edit, R.string.play);
		ShadowLooper.idleMainLooper();
		Dialog player = ShadowDialog.getLatestDialog();
		// A selected toggle button is what this test takes as playback running.
		assertTrue(player.findViewById(R.id.btn_toggle_audio).isSelected());
		player.cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(shows(R.id.include_editpoint_panel));
	}

	@Test
	public void removesText() throws Exception {
		newProject();
		textPoint("gone");
		int id = TextDB.getInstance(app).recoverAll().get(0).getId();
		tapPoint();
		tap(edit, R.string.remove_text);
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> TextDB.getInstance(app).getCountTable() == 0);
		assertEquals(0, point().getType());
		// Neither the text's own id nor its point's id may still find the removed text.
		assertNull(TextDB.getInstance(app).getText(id));
		assertNull(TextDB.getInstance(app).getTextPoint(point().getId()));
		assertTrue(shows(R.id.include_editpoint_state_content));
	}

	@Test
	public void removesAudio() throws Exception {
		newProject();
		audioPoint();
		File copy = new File(AudioDB.getInstance(app).recoverAll().get(0).getUri());
		tapPoint();
		tap(edit, R.string.remove_audio);
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> AudioDB.getInstance(app).getCountTable() == 0);
		assertEquals(0, point().getType());
		// Removing the audio also deletes the app's copy of the file, not just the row.
		assertFalse(copy.exists());
	}

	@Test
	public void deletesSavedPointWithItsText() throws Exception {
		newProject();
		textPoint("x");
		// A long press on a saved point reopens it in the move state; unlike a new point, deleting
		// it asks for confirmation first.
		longPress(view, 160, 211);
		assertTrue(shows(R.id.include_editpoint_state_move));
		tap(edit, R.string.delete);
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> PointDB.getInstance(app).getCountTable() == 0 && view.getCircleList().isEmpty());
		assertEquals(0, TextDB.getInstance(app).getCountTable());
	}

	@Test
	public void movesSavedPointInEdition() throws Exception {
		newProject();
		textPoint("x");
		nameProject("Trip", "Ana");
		editFromGallery();
		float x = point().getPx();
		// The press is followed by a 70 view pixel drag to the right; the saved x must grow by
		// more than 50 once confirmed.
		longPress(view, 160, 211, 170, 211, 200, 211, 230, 211);
		settle();
		tap(edit, R.string.confirm);
		waitFor(() -> point().getPx() > x + 50);
		assertTrue(shows(R.id.include_editpoint_state_create));
	}

	@Test
	public void namesProjectToFinishCreation() throws Exception {
		newProject();
		nameProject("Trip", "Ana");
		Project project = ProjectDB.getInstance(app).recoverAll().get(0);
		assertEquals("Trip", project.getNameString());
		assertEquals("Ana", project.getAuthorString());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void exitsCreationSavingAfterTheName() throws Exception {
		newProject();
		// Back during creation asks whether to keep the project; the positive answer leads to the
		// naming dialog, prefilled with the default name.
		edit.onBackPressed();
		click(DialogInterface.BUTTON_POSITIVE);
		AlertDialog d = dialog();
		EditText name = (EditText) d.findViewById(R.id.name_project);
		assertEquals(app.getString(R.string.project_unknown_name), name.getText().toString());
		name.setText("Kept");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Kept", ProjectDB.getInstance(app).recoverAll().get(0).getNameString());
		assertTrue(edit.isFinishing());
	}

	@Test
	public void exitsCreationDiscardingTheProject() throws Exception {
		newProject();
		textPoint("x");
		File image = new File(edit.getImage().getUri());
		edit.onBackPressed();
		// The negative answer discards the whole project: its row, the image row and file, its
		// points and their text.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(edit.isFinishing());
		waitFor(() -> ProjectDB.getInstance(app).recoverAll().isEmpty());
		assertTrue(ImageDB.getInstance(app).recoverAll().isEmpty());
		assertEquals(0, PointDB.getInstance(app).getCountTable());
		assertEquals(0, TextDB.getInstance(app).getCountTable());
		assertFalse(image.exists());
	}

	@Test
	public void exitsEditionOnlyWhenConfirmed() throws Exception {
		newProject();
		nameProject("Trip", "Ana");
		editFromGallery();
		edit.onBackPressed();
		// When editing a saved project, the negative answer keeps the editor open, and only the
		// positive one finishes it with the updatePoint toast.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(edit.isFinishing());
		edit.onBackPressed();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		assertEquals(app.getString(R.string.updatePoint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appliesEveryExifOrientation() throws Exception {
		main = launch().get();
		// Where the picture's red top left quarter lands: 0 top left, 1 top right, 2 bottom left, 3 bottom right.
		int[] corner = { 1, 3, 2, 0, 1, 3, 2 };
		// EXIF orientations 2 to 8 are tried in turn, with corner[o - 2] giving the expected spot.
		// For example, o = 6 (ROTATE_90) gives corner 1, top right, and o = 3 (ROTATE_180) gives
		// corner 3, bottom right.
		for (int o = 2; o <= 8; o++) {
			Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.BLUE);
			// Only the top left 200x100 quarter of the 400x200 picture is red; the rest stays
			// blue.
			canvas.clipRect(0, 0, 200, 100);
			canvas.drawColor(Color.RED);
			File file = picture("corner.jpg", bitmap, o);
			tap(main, R.string.upload);
			Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
			shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PhoneMediaStore.add(file.getPath())));
			edit = startNext(main, EditPointActivity.class).get();
			waitFor(() -> edit.getProject() != null && edit.findViewById(R.id.circle_select) != null);
			Bitmap stored = BitmapFactory.decodeFile(edit.getImage().getUri());
			int w = stored.getWidth(), h = stored.getHeight();
			// Orientations 5 to 8 swap the axes, so only they must store a picture taller than
			// wide.
			assertEquals("turned " + o, o >= 5, h > w);
			// The sample is taken in the middle of the expected quarter; corner 3 reads (3w / 4,
			// 3h / 4).
			int red = stored.getPixel(corner[o - 2] % 2 == 0 ? w / 4 : 3 * w / 4, corner[o - 2] < 2 ? h / 4 : 3 * h / 4);
			// JPEG blurs colours, so red is checked with thresholds rather than an exact value.
			assertTrue("orientation " + o, Color.red(red) > 200 && Color.blue(red) < 60);
			// Each project is discarded and the wait for an empty table keeps the next loop's rows
			// apart from this one's.
			edit.onBackPressed();
			click(DialogInterface.BUTTON_NEGATIVE);
			waitFor(() -> ProjectDB.getInstance(app).recoverAll().isEmpty());
		}
	}

	@Test
	public void sampleSizeKeepsAtLeastTheRequestedSize() {
		// Halving 4000x3000 twice gives 1000x750, which still meets 1000x750, so the result is 4.
		// Asking for 1001 wide stops after one halving at 2000x1500, so the result is 2.
		assertEquals(4, sampleSize(4000, 3000, 1000, 750));
		assertEquals(2, sampleSize(4000, 3000, 1001, 750));
		// A single halving of 400x200 gives 200x100, below the 150 height asked for, so no halving
		// is kept and the result is 1.
		assertEquals(1, sampleSize(400, 200, 100, 150));
		// A picture smaller than 4 pixels asks for 0 x 0 when it is turned: halving stops at a pixel.
		assertEquals(2, sampleSize(3, 2, 0, 0));
	}

	/**
	 * Only outWidth and outHeight are set, as after a bounds-only decode.
	 */
	private static int sampleSize(int w, int h, int reqW, int reqH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = w;
		options.outHeight = h;
		return ImageLoaderAdapter.calculateInSampleSize(options, reqW, reqH);
	}

	@Test
	public void cancelledNamingAsksAgainToExit() throws Exception {
		newProject();
		// Cancelling the naming dialog does not finish the editor; it asks the exit question
		// instead.
		press(naming(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.alert_dialog_message_exit_creation), shadowOf(dialog()).getMessage());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void deletesNewPointWithoutAsking() throws Exception {
		newProject();
		tap(edit, R.string.new_point);
		tap(edit, R.string.delete);
		ShadowLooper.idleMainLooper();
		// No confirmation fragment appears for a point that was never saved.
		assertNull(edit.getSupportFragmentManager().findFragmentByTag("dialog"));
		waitFor(() -> view.getCircleList().isEmpty() && view.getHandlingCircle() == null);
		assertTrue(shows(R.id.include_editpoint_state_create));
		assertEquals(0, PointDB.getInstance(app).getCountTable());
	}

	@Test
	public void cancelledAudioPickOffersTheChoicesAgain() throws Exception {
		newProject();
		newPoint();
		tap(edit, R.string.audio);
		AlertDialog choices = dialog();
		shadowOf(choices).clickOnItem(1);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		// A cancelled pick shows a fresh two-item choice dialog instead of leaving the point
		// without audio.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNotSame(choices, dialog());
		assertEquals(2, shadowOf(dialog()).getItems().length);
	}

	@Test
	public void cancelledRecordingNotKeptIsDeleted() throws Exception {
		newProject();
		File recorded = record();
		// Cancelling the recorder asks whether to keep the clip; the negative answer deletes the
		// file and offers the two choices again.
		ShadowDialog.getLatestDialog().cancel();
		click(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> !recorded.exists());
		assertEquals(2, shadowOf(dialog()).getItems().length);
		assertEquals(0, AudioDB.getInstance(app).getCountTable());
	}

	@Test
	public void recordingWithoutStorageOffersTheChoicesAgain() throws Exception {
		newProject();
		// With external storage unmounted, the recorder closes and the choices are offered again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Dialog recorder = startRecording();
		ShadowLooper.idleMainLooper();
		assertFalse(recorder.isShowing());
		assertEquals(2, shadowOf(dialog()).getItems().length);
	}

	@Test
	public void recordingStillRunningWhenTheEditorGoesFreesTheMicrophone() throws Exception {
		newProject();
		record();
		MediaRecorder recorder = ReflectionHelpers.getStaticField(RecordAudioDialog.class, "mRecorder");
		// Driving the editor through pause, stop and destroy with the recording still running must
		// leave the shared static recorder released.
		editor.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void panelHidesOnTouchAndReturnsAfterIt() throws Exception {
		newProject();
		// A touch on an empty spot hides the panel, and three seconds of main looper time bring it
		// back.
		touch(view, 100, 100);
		assertFalse(shows(R.id.include_editpoint_panel));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(shows(R.id.include_editpoint_panel));
	}

	@Test
	public void drawsAgainWhenTheSurfaceComesBack() throws Exception {
		newProject();
		textPoint("x");
		// Pausing and then recreating the surface must resume drawing, as the new circle's colour
		// at the centre shows.
		view.pause();
		view.surfaceCreated(view.getHolder());
		tap(edit, R.string.new_point);
		assertEquals(0xB71C1C, drawn(160, 211));
	}

	@Test
	public void decodesALargePhotoNearTheViewSize() throws Exception {
		main = launch().get();
		edit = photoProject(main, 1400, 1400, ExifInterface.ORIENTATION_NORMAL);
		// A 1400x1400 photo is decoded at one halving, 700 wide, for this view size.
		assertEquals(700, ((CirclesView) edit.findViewById(R.id.circle_select)).bitmap.getWidth());
	}
}
