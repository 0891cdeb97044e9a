/*
 * Tests the project viewer: openProject makes the "Trip" project with a text point and an audio
 * point, opens it from the gallery and creates the surface so frames are posted to
 * ShadowPhoneSurfaceView's bitmap. Points are found by scanning the last frame for their fill
 * colours TEXT and AUDIO, which gives the centre and width that tests tap, compare and map through
 * the view's matrix. Gestures are built as raw MotionEvents, menu items come from a fresh
 * RoboMenu, and dialogs are reached through their fragment tags. controller, visualize and view
 * are set by openProject and read by the helpers after it.
 */
package com.pridazo.pointfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.Dialog;
import android.app.IActivityClientController;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VisualizeTest extends AppTestCase {

	/**
	 * Plain RGB values without alpha, matched against each pixel masked with 0xFFFFFF.
	 */
	private static final int TEXT = 0x1565C0, AUDIO = 0x2E7D32;

	private ActivityController<VisualizeActivity> controller;
	private VisualizeActivity visualize;
	private CirclesViewVisualize view;

	/** A project with a text point and an audio point, made through the app, opened from the gallery. */
	private void openProject() throws Exception {
		controller = startNext(tapProject(), VisualizeActivity.class);
		visualize = controller.get();
		// Both the loaded image and the surface view must exist before the view is read.
		waitFor(() -> visualize.getImage() != null && visualize.findViewById(R.id.circle_view_visualize) != null);
		showView();
	}

	/** The gallery, its project made through the app and tapped. */
	private GalleryActivity tapProject() throws Exception {
		MainActivity main = namedProject("Trip");
		tap(main, R.string.my_projects);
		GalleryActivity gallery = startNext(main, GalleryActivity.class).get();
		GridView grid = (GridView) gallery.findViewById(R.id.gridview_gallery);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		return gallery;
	}

	private void showView() throws Exception {
		view = (CirclesViewVisualize) visualize.findViewById(R.id.circle_view_visualize);
		// The surface callback is called directly so the view starts drawing; settle then lets a
		// frame be posted.
		view.surfaceCreated(view.getHolder());
		settle();
	}

	private Bitmap frame() throws Exception {
		settle();
		// getPostedFrame is null before the first frame is posted, and callers would then fail on
		// getPixel.
		return ((ShadowPhoneSurfaceView) Shadow.extract(view)).getPostedFrame();
	}

	/** Centre x, y and width of the points of that colour in the last frame, or null. */
	private float[] drawn(int colour) throws Exception {
		Bitmap f = frame();
		// 9999 lies beyond the frame and -1 before it, so x1 stays -1 when no pixel matches.
		int x0 = 9999, y0 = 9999, x1 = -1, y1 = -1;
		for (int y = 0; y < f.getHeight(); y++) {
			for (int x = 0; x < f.getWidth(); x++) {
				if ((f.getPixel(x, y) & 0xFFFFFF) == colour) {
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
				}
			}
		}
		// For matching pixels spanning x 100 to 140 and y 200 to 240, this gives centre (120, 220)
		// and width 40; the width uses only the x extent.
		return x1 < 0 ? null : new float[] {(x0 + x1) / 2f, (y0 + y1) / 2f, x1 - x0};
	}

	/** The point drawn at c before stays over the same spot of the image, now drawn at c1. */
	private static void assertFollows(Matrix before, float[] c, Matrix after, float[] c1) {
		Matrix inverse = new Matrix();
		// The inverse of the old matrix takes the screen point back to image coordinates, and the
		// new matrix places it on screen again; the result must fall within 2 px of c1.
		before.invert(inverse);
		float[] p = {c[0], c[1]};
		inverse.mapPoints(p);
		after.mapPoints(p);
		assertEquals(c1[0], p[0], 2);
		assertEquals(c1[1], p[1], 2);
	}

	private static void pinch(CirclesViewVisualize v, float y, float... spans) {
		long t = SystemClock.uptimeMillis();
		float c = v.getWidth() / 2f;
		for (int i = 0; i < spans.length; i++) {
			int n = i == 0 ? 1 : 2;
			// The first span puts one finger down and the second adds pointer index 1 (the index
			// sits above bit 8 of the action); the remaining spans are moves.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8 : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(fingers(t, t + i, action, n, c, y, spans[i]));
		}
		float last = spans[spans.length - 1];
		v.dispatchTouchEvent(fingers(t, t + 90, MotionEvent.ACTION_POINTER_UP | 1 << 8, 2, c, y, last));
		v.dispatchTouchEvent(fingers(t, t + 91, MotionEvent.ACTION_UP, 1, c, y, last));
	}

	private static MotionEvent fingers(long t, long now, int action, int n, float c, float y, float span) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			// The fingers sit at c minus and plus span / 2, so span is their distance: with c =
			// 200 and span 180 they are at 110 and 290.
			coords[i].x = c + (i == 0 ? -span : span) / 2;
			coords[i].y = y;
		}
		// Both pointer ids are always passed, but for one finger only the first is used.
		return MotionEvent.obtain(t, now, action, n, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The item of the menu that the viewer shows now. */
	private MenuItem item(int id) {
		RoboMenu menu = new RoboMenu(visualize);
		// A fresh menu per call reflects which items the viewer offers at that moment.
		visualize.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	private Dialog shown(String tag) {
		dialog();
		return ((DialogFragment) visualize.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static List<MediaPlayer> players() {
		List<MediaPlayer> players = new ArrayList<>();
		// The listener is registered before the tap, so each player the viewer creates after that
		// is collected in order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	private static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	private Intent chooserTarget(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void drawsTheImageAndPointsAndPansAndZooms() throws Exception {
		openProject();
		// The picture fills the band near y 211 with blue, while y 100 lies outside it and is
		// black.
		assertTrue(Color.blue(frame().getPixel(5, 211)) > 200);
		assertEquals(Color.BLACK, frame().getPixel(5, 100));
		float[] text = drawn(TEXT), audio = drawn(AUDIO);
		// The text point is drawn at the view's horizontal centre, and the audio point lies fully
		// to its right.
		assertEquals(view.getWidth() / 2f, text[0], 2);
		assertTrue(audio[0] > text[0] + text[2]);
		Matrix fit = new Matrix(view.getMatrix());
		// Finger spacing grows from 180 to 300, so the view must zoom in by more than 1.3, checked
		// both through the matrix scale and the drawn width.
		pinch(view, 300, 180, 180, 220, 260, 300);
		Matrix zoomed = new Matrix(view.getMatrix());
		assertTrue(zoomed.mapRadius(1) > fit.mapRadius(1) * 1.3f);
		assertTrue(drawn(TEXT)[2] > text[2] * 1.3f);
		// Dragging one finger from x 200 to x 160 moves the image 40 px left, which the origin
		// shift below checks.
		touch(view, 200, 300, 190, 300, 180, 300, 170, 300, 160, 300);
		float[] o = {0, 0}, o1 = {0, 0};
		zoomed.mapPoints(o);
		view.getMatrix().mapPoints(o1);
		assertEquals(-40, o1[0] - o[0], 1);
		assertFollows(fit, text, view.getMatrix(), drawn(TEXT));
		assertFollows(fit, audio, view.getMatrix(), drawn(AUDIO));
	}

	@Test
	public void tapTextPointShowsTheTextAndSharesIt() throws Exception {
		openProject();
		float[] at = drawn(TEXT);
		// Tapping the text point's centre opens the "upText" dialog with the point's text.
		touch(view, at[0], at[1]);
		Dialog d = shown("upText");
		assertEquals("hello", ((TextView) d.findViewById(R.id.dialog_description)).getText().toString());
		// This button in the text dialog shares the text through a chooser.
		d.findViewById(R.id.iconSharedAudio).performClick();
		Intent send = chooserTarget(shadowOf(visualize).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("hello"));
	}

	@Test
	public void tapAudioPointPlaysItAndSharesIt() throws Exception {
		openProject();
		String stored = AudioDB.getInstance(app).recoverAll().get(0).getUri();
		// The stored audio gets 3000 ms of media info so the shadow player can prepare and play
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(stored)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<MediaPlayer> players = players();
		float[] at = drawn(AUDIO);
		touch(view, at[0], at[1]);
		Dialog d = shown("dialog");
		assertTrue(players.get(0).isPlaying());
		assertTrue(d.findViewById(R.id.btn_toggle_audio).isSelected());
		d.findViewById(R.id.btn_share_audio).performClick();
		// Sharing stops playback, and the shared file is a copy with the same bytes and another
		// path.
		assertFalse(players.get(0).isPlaying());
		Intent chooser = shadowOf(visualize).getNextStartedActivityForResult().intent;
		Intent send = chooserTarget(chooser);
		assertEquals("audio/*", send.getType());
		String copy = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
		assertNotEquals(stored, copy);
		assertArrayEquals(bytes(stored), bytes(copy));
		// When the share chooser returns, the newest player is playing again.
		shadowOf(visualize).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(players.get(players.size() - 1).isPlaying());
		d.cancel();
		settle();
		// Cancelling the dialog must release every player that was created.
		for (MediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}

	@Test
	public void turnedWhileLoadingLoadsTheSameProject() throws Exception {
		GalleryActivity gallery = tapProject();
		List<Runnable> loads = new ArrayList<>();
		// AsyncTask work is captured instead of run, so the project load is still pending when the
		// activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		try {
			controller = startNext(gallery, VisualizeActivity.class).recreate();
		} finally {
			// The executor is reset in finally so a failed recreate does not leave later tasks
			// captured.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// The held loads run after the recreate, and the new instance must still get the project.
		loads.forEach(Runnable::run);
		visualize = controller.get();
		waitFor(() -> visualize.getImage() != null);
		assertEquals("Trip", visualize.getProject().getNameString());
	}

	@Test
	public void showsAndHidesTheAudioOrTheTextPoints() throws Exception {
		openProject();
		visualize.onOptionsItemSelected(item(R.id.action_points));
		Dialog d = shown("dialog");
		// Each row holds a toggle button, the colour it hides and the colour that must stay drawn.
		for (int[] toggle : new int[][] {{R.id.button_toggle_audio, AUDIO, TEXT}, {R.id.button_toggle_text, TEXT, AUDIO}}) {
			View button = d.findViewById(toggle[0]);
			assertTrue(button.isSelected());
			button.performClick();
			assertFalse(button.isSelected());
			assertNull(drawn(toggle[1]));
			assertNotNull(drawn(toggle[2]));
			button.performClick();
			assertTrue(button.isSelected());
			assertNotNull(drawn(toggle[1]));
		}
	}

	@Test
	public void sharesTheProject() throws Exception {
		openProject();
		// Services started while the project was made are cleared, so the next one is the share's
		// export.
		shadowOf(app).clearStartedServices();
		visualize.onOptionsItemSelected(item(R.id.action_share));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("SERVICE_MAKE_FILE_EXPORTATION_FREE", started.getAction());
		ServiceController<MakeFileProjectService> service = Robolectric.buildService(MakeFileProjectService.class, started).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		File export = Exportation.getFileProject(app, visualize.getProject());
		assertEquals("Trip.pt", export.getName());
		// ISO-8859-1 maps every byte to one char, so contains checks that the raw audio bytes
		// appear in the exported file.
		String audio = new String(bytes(AudioDB.getInstance(app).recoverAll().get(0).getUri()), "ISO-8859-1");
		assertTrue(new String(bytes(export.getPath()), "ISO-8859-1").contains(audio));
		Intent send = chooserTarget(shadowOf(visualize).getNextStartedActivity());
		assertEquals(Uri.fromFile(export), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void goesUpToTheGallery() throws Exception {
		openProject();
		// A proxy on the activity client controller catches navigateUpTo and passes every other
		// call to the original controller.
		IActivityClientController system = ReflectionHelpers.callStaticMethod(ActivityClient.class, "getActivityClientController");
		Intent[] up = new Intent[1];
		IActivityClientController before = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {IActivityClientController.class}, (proxy, method, args) -> {
					if (!method.getName().equals("navigateUpTo")) {
						return method.invoke(system, args);
					}
					// The second argument of navigateUpTo is the up intent, recorded for the
					// assertion below.
					up[0] = (Intent) args[1];
					return true;
				}));
		try {
			visualize.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		} finally {
			// The original controller is restored even if the home item throws.
			ActivityClient.setActivityClientController(before);
		}
		assertEquals(GalleryActivity.class.getName(), up[0].getComponent().getClassName());
	}

	@Test
	public void editsTheProjectAndComesBackRefreshed() throws Exception {
		openProject();
		float[] audio = drawn(AUDIO);
		visualize.onOptionsItemSelected(item(R.id.action_edit));
		Intent editing = shadowOf(visualize).getNextStartedActivityForResult().intent;
		// The editor receives the project id in its POSITION extra.
		assertEquals(visualize.getProject().getId(), editing.getIntExtra("POSITION", 0));
		// The viewer is paused, saved and stopped as it would be while the editor covers it.
		controller.pause().saveInstanceState(new Bundle()).stop();
		ActivityController<EditPointActivity> editor = start(EditPointActivity.class, editing);
		EditPointActivity edit = showSurface(editor.get());
		CirclesView v = (CirclesView) edit.findViewById(R.id.circle_select);
		// The editor's first circle is the text point, deleted through a long press and the
		// confirmed delete.
		Rect text = v.getCircleList().get(0).getShape().getRect();
		longPress(v, text.centerX(), text.centerY());
		tap(edit, R.string.delete);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> PointDB.getInstance(app).recoverAll().size() == 1);
		settle();
		// The action bar's done button ends editing and sets the result that is handed to the
		// viewer below.
		edit.getActionBar().getCustomView().findViewById(R.id.layout_actionbar_edit).performClick();
		editor.pause().stop().destroy();
		controller.restart();
		// The result arrives between restart and resume, as the viewer gets it on returning.
		shadowOf(visualize).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		controller.resume();
		showView();
		assertNull(drawn(TEXT));
		// Only the text point is gone; the audio point is drawn where it was, within 1 px.
		assertArrayEquals(audio, drawn(AUDIO), 1);
		visualize.onOptionsItemSelected(item(R.id.action_points));
		Dialog d = shown("dialog");
		// With no text point left, the text toggle is hidden and only the audio toggle remains.
		assertEquals(View.GONE, d.findViewById(R.id.button_toggle_text).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.button_toggle_audio).getVisibility());
	}

	@Test
	public void hiddenPointsCannotBeTappedAndStayHiddenWhenAShownPointCloses() throws Exception {
		openProject();
		float[] audio = drawn(AUDIO), text = drawn(TEXT);
		visualize.onOptionsItemSelected(item(R.id.action_points));
		Dialog d = shown("dialog");
		d.findViewById(R.id.button_toggle_audio).performClick();
		d.dismiss();
		dialog();
		boolean bar = visualize.getActionBar().isShowing();
		// A hidden point cannot be tapped: no dialog opens and the tap toggles the action bar
		// instead.
		touch(view, audio[0], audio[1]);
		dialog();
		assertNull(visualize.getSupportFragmentManager().findFragmentByTag("dialog"));
		assertNotEquals(bar, visualize.getActionBar().isShowing());
		touch(view, text[0], text[1]);
		d = shown("upText");
		assertNotNull(drawn(0x90CAF9));
		d.cancel();
		// After the text dialog closes, the text point is drawn in TEXT again while the audio
		// points stay hidden.
		assertNotNull(drawn(TEXT));
		assertNull(drawn(AUDIO));
	}

	@Test
	public void playsACopyWhenTheStoredAudioCannotBeOpened() throws Exception {
		openProject();
		String stored = AudioDB.getInstance(app).recoverAll().get(0).getUri();
		DataSource refused = DataSource.toDataSource(app, Uri.parse(stored));
		// The provider answers null for the stored audio, so the player cannot open it, and 3000
		// ms for any other source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(refused) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<MediaPlayer> players = players();
		float[] at = drawn(AUDIO);
		touch(view, at[0], at[1]);
		Dialog d = shown("dialog");
		// The viewer stores the path of the copy in its preferences under the stored Uri.
		String copy = visualize.getPreferences(Activity.MODE_PRIVATE).getString(stored, null);
		MediaPlayer playing = players.get(players.size() - 1);
		assertTrue(playing.isPlaying());
		// The newest player must be playing from the copy, whose bytes equal the stored file.
		assertEquals(DataSource.toDataSource(app, Uri.parse(copy)), shadowOf(playing).getDataSource());
		assertArrayEquals(bytes(stored), bytes(copy));
		d.cancel();
		settle();
	}

	@Test
	public void pointsComeBackAsTheyWereShown() throws Exception {
		openProject();
		view.showAllPoints();
		// Both points are visible before the audio toggle hides one.
		assertEquals(2, CircleManager.getInstance().getSizeVisibleCircles());
		visualize.onOptionsItemSelected(item(R.id.action_points));
		shown("dialog").findViewById(R.id.button_toggle_audio).performClick();
		// Pausing and creating the surface again, then refreshing from the database, must keep the
		// audio points hidden.
		view.pause();
		showView();
		view.refreshCircleList(PointDB.getInstance(app).getPointsCursor(visualize.getProject().getId()));
		assertNull(drawn(AUDIO));
		assertNotNull(drawn(TEXT));
	}

	@Test
	public void decodesALargePictureNearTheViewSize() throws Exception {
		openProject();
		view.setImageProjectToBitmap(picture("big.jpg", 1400, 1400, 1).getPath());
		// A 1400 px picture is decoded at 700 px wide, half its size.
		assertEquals(700, view.bitmap.getWidth());
	}

	@Test
	public void aHiddenTypeStaysCountedWhenAnEmptiedPointIsDeletedInTheEditor() throws Exception {
		openProject();
		visualize.onOptionsItemSelected(item(R.id.action_points));
		// The audio points are hidden before editing, so the editor must keep that type counted.
		shown("dialog").findViewById(R.id.button_toggle_audio).performClick();
		visualize.onOptionsItemSelected(item(R.id.action_edit));
		Intent editing = shadowOf(visualize).getNextStartedActivityForResult().intent;
		controller.pause().saveInstanceState(new Bundle()).stop();
		EditPointActivity edit = showSurface(start(EditPointActivity.class, editing).get());
		CirclesView v = (CirclesView) edit.findViewById(R.id.circle_select);
		Circle text = v.getCircleList().get(0);
		// Touching the text point selects it so its text can be removed.
		touch(v, text.getShape().getRect().centerX(), text.getShape().getRect().centerY());
		waitFor(() -> edit.text != null);
		tap(edit, R.string.remove_text);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removing the text leaves the point empty, with type 0.
		waitFor(() -> text.getType() == 0);
		edit.onBackPressed();
		tap(edit, R.string.delete);
		waitFor(() -> v.getHandlingCircle() == null);
		// After the emptied point is deleted, type 1, the one hidden in the viewer, is still
		// counted.
		assertTrue(CircleManager.getInstance().hasTypePoint((byte) 1));
	}
}
