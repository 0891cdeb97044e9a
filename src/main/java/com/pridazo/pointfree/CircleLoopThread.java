package com.pridazo.pointfree;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * The drawing loop of a circles view: while running, it has the view draw on its surface's canvas
 * and posts it.
 */
public class CircleLoopThread extends Thread {

	private final SurfaceHolder holder;
	private CirclesView view;
	private volatile boolean running;

	public CircleLoopThread(CirclesView view) {
		this(view.getHolder());
		this.view = view;
	}

	CircleLoopThread(SurfaceHolder holder) {
		this.holder = holder;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	protected void drawFrame(Canvas canvas) {
		view.onDraw(canvas);
	}

	@Override
	public void run() {
		while (running) {
			Canvas canvas = holder.lockCanvas();
			if (canvas == null) {
				// No surface to draw on yet: wait for the next frame.
				try {
					sleep(16);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			try {
				synchronized (holder) {
					drawFrame(canvas);
				}
			} finally {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
