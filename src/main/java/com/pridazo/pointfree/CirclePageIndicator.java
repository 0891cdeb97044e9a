/*
 * Draws one dot for each page of the ViewPager it is attached to, filling the current page's dot
 * and outlining the rest. setViewPager makes the indicator the pager's page-change listener, so
 * onPageSelected stores the new page and redraws. Each of the three pager callbacks is passed on
 * to the listener given through setOnPageChangeListener, when there is one. setCurrentItem drives
 * the pager, so it needs setViewPager to have run first.
 */
package com.pridazo.pointfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot a page of the ViewPager it follows, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintFill.setColor(Color.WHITE);
		paintStroke.setColor(Color.WHITE);
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeWidth(2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a pager with an adapter is set.
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		// A view 20 px high gives radius 5 and gap 20, so dots are 10 px wide with centres 20 px
		// apart.
		float radius = getHeight() / 4f;
		float gap = radius * 4;
		// The dots are centred, each gap apart.
		float x = (getWidth() - gap * (count - 1)) / 2f;
		// With 3 pages in a 100 px wide view, x starts at (100 - 40) / 2 = 30, giving centres at
		// 30, 50 and 70.
		for (int i = 0; i < count; i++, x += gap) {
			canvas.drawCircle(x, getHeight() / 2f, radius, i == currentPage ? paintFill : paintStroke);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// This takes the pager's single listener slot, so a caller's own listener must come
		// through setOnPageChangeListener to keep being called.
		viewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// The stored page and redraw follow the pager's move, so the filled dot matches it.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The next onDraw fills this page's dot.
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
