package com.pridazo.pointfree;

import android.graphics.Canvas;

/**
 * The drawing loop of the project viewer, the same as the editor's.
 */
public class CircleLoopThreadVisualize extends CircleLoopThread {

	private final CirclesViewVisualize view;

	public CircleLoopThreadVisualize(CirclesViewVisualize view) {
		super(view.getHolder());
		this.view = view;
	}

	@Override
	protected void drawFrame(Canvas canvas) {
		view.onDraw(canvas);
	}
}
