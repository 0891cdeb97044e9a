/*
 * Shows the about screen, filling its version label with the version string resource followed by a
 * space and the installed package's versionName as reported by the package manager.
 */
package com.pridazo.pointfree;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity{
	private TextView textVersion;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		textVersion=(TextView)findViewById(R.id.txt_version);
		String strVersion=getString(R.string.version);
	
		   try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

				strVersion+=" "+packageInfo.versionName;
				textVersion.setText(strVersion);
				
			} catch (PackageManager.NameNotFoundException e) {
				   // If the package manager cannot find this app's own package, the label falls
				   // back to the versionName string resource instead.
				   strVersion+=" "+getString(R.string.versionName);
				   textVersion.setText(strVersion);
			}
		

	}

}
