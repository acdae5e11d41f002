/*
 * Shows the about screen. It fills in the version text from resources, asks AppUpgradeUtil for a
 * newer build as soon as it opens, and closes itself when the action bar's up arrow is tapped.
 */
package com.zalrinor.android.powerinsight;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.device.comm.AppUpgradeUtil;

/**
 * Shows the installed version and asks the upgrade service for a newer one.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		final ActionBar actionBar = getActionBar();
		// getActionBar() returns null when the theme has no action bar, so the up arrow is enabled
		// only when a bar exists.
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		((TextView) findViewById(R.id.activity_about_textview_version)).setText(getString(R.string.version));
		// onCreate runs again each time the activity is re-created, for example on rotation, so
		// the check is repeated then too.
		AppUpgradeUtil.checkNewApk(this, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Up navigation just ends this screen and returns to the activity that launched it; no
		// parent screen is started.
		if (menuItem.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
