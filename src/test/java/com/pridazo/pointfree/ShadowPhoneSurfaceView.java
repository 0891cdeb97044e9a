package com.pridazo.pointfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The compositor's part for a SurfaceView: its holder hands out a canvas of the view's size about
 * once a frame (16 ms) and keeps the last frame posted, as a phone's display does. Robolectric's
 * own holder gives no canvas.
 */
@Implements(SurfaceView.class)
public class ShadowPhoneSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;

	private final PhoneSurfaceHolder holder = new PhoneSurfaceHolder();

	/** The surfaces drawn on since the last destroySurfaces. */
	private static final Set<PhoneSurfaceHolder> drawn = new HashSet<PhoneSurfaceHolder>();

	/** Destroys the surfaces still drawn on, as the phone does when their screens go away. */
	public static void destroySurfaces() {
		List<PhoneSurfaceHolder> holders;
		synchronized (drawn) {
			holders = new ArrayList<PhoneSurfaceHolder>(drawn);
			drawn.clear();
		}
		for (PhoneSurfaceHolder holder : holders) {
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	/** The frame last posted on the surface, or null before the first. */
	public Bitmap getPostedFrame() {
		return holder.posted;
	}

	private class PhoneSurfaceHolder extends FakeSurfaceHolder {

		private Bitmap drawing;
		private volatile Bitmap posted;

		@Override
		public Canvas lockCanvas() {
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				return null;
			}
			if (view.getWidth() == 0 || view.getHeight() == 0) {
				return null;
			}
			synchronized (drawn) {
				drawn.add(this);
			}
			drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public Canvas lockCanvas(android.graphics.Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted = drawing;
		}
	}
}
