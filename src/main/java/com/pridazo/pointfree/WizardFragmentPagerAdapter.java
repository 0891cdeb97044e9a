/*
 * Builds a new WizardFragment for each of the five positions, passing its page number in the
 * "current_page" argument.
 */
package com.pridazo.pointfree;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The wizard's five pages; WizardFragment numbers them from 1.
 */
public class WizardFragmentPagerAdapter extends FragmentPagerAdapter {

	private static final int PAGES = 5;

	public WizardFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		WizardFragment page = new WizardFragment();
		Bundle args = new Bundle();
		// Position 0 becomes page 1 and position 4 becomes page 5.
		args.putInt("current_page", position + 1);
		page.setArguments(args);
		return page;
	}

	@Override
	public int getCount() {
		return PAGES;
	}
}
