/*
 * Shows a swipeable wizard: onCreate fills the pager from a fragment pager adapter and binds a
 * circle indicator so it tracks the current page.
 */
package com.pridazo.pointfree;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

public class WizardActivity extends FragmentActivity
{
	boolean closeWizard;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wizard);

		ViewPager pager = (ViewPager)findViewById(R.id.pager);

		FragmentManager fm = getSupportFragmentManager();
		WizardFragmentPagerAdapter pagerAdapter = new WizardFragmentPagerAdapter(fm);

		pager.setAdapter(pagerAdapter);

		CirclePageIndicator titleIndicator = (CirclePageIndicator)findViewById(R.id.indicator);

		// Bind the title indicator to the pager
		titleIndicator.setViewPager(pager);
	}

	/**
	 * Not calling super.onBackPressed means the back key never closes the wizard, so exit is the
	 * only way out shown here.
	 */
	@Override
	public void onBackPressed()
	{
		// Not allow back pressing
	}

	/**
	 * The single View parameter fits the signature Android needs for a layout onClick handler.
	 */
	public void exit(View view)
	{
		finish();
	}
}
