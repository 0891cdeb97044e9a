/*
 * Renders one wizard page: onCreate reads its page number from the arguments, and onCreateView
 * maps that number to a screen layout.
 */
package com.pridazo.pointfree;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WizardFragment extends android.support.v4.app.Fragment
{
	public int mCurrentPage;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// getArguments must be non-null, so each fragment needs an arguments bundle; a missing
		// "current_page" key gives 0.
		mCurrentPage = getArguments().getInt("current_page", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only pages 1 to 5 have layouts; any other value, including the default 0, returns a null
		// view.
		View v = null;

		switch (mCurrentPage)
		{
			case 1:
				v = inflater.inflate(R.layout.wizard_screen_initial, container, false);
				break;
			case 2:
				v = inflater.inflate(R.layout.wizard_screen_get_images, container, false);
				break;
			case 3:
				v = inflater.inflate(R.layout.wizard_screen_create_point, container, false);
				break;
			case 4:
				v = inflater.inflate(R.layout.wizard_screen_resource, container, false);
				break;
			case 5:
				v = inflater.inflate(R.layout.wizard_screen_share_point, container, false);
				break;
		}

		return v;
	}
}
