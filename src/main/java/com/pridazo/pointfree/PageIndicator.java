/*
 * Declares what a page indicator bound to a ViewPager must offer: attaching to the pager,
 * optionally at a starting page, selecting a page, refreshing when the data changes, and passing
 * page changes on to another listener, since the indicator itself is the pager's change listener.
 */
package com.pridazo.pointfree;

import android.support.v4.view.ViewPager;


public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    /**
     * Lets a caller still get page-change events through the indicator.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
