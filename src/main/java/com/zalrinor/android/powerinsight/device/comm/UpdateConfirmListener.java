/*
 * Starts the download when the user confirms the update dialog. It opens the progress dialog
 * first, because DownloadTask updates its views, then runs the task with the stored URL and the
 * app name as the file name.
 */
package com.zalrinor.android.powerinsight.device.comm;

import android.content.DialogInterface;

import com.zalrinor.android.powerinsight.R;

class UpdateConfirmListener implements DialogInterface.OnClickListener {
	final VersionCheckHandler versionCheckHandler;
	private final String url;

	UpdateConfirmListener(VersionCheckHandler versionCheckHandler, String url) {
		this.versionCheckHandler = versionCheckHandler;
		this.url = url;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		AppUpgradeUtil.showLoadlayout();

		AppUpgradeUtil.DownloadTask task = new AppUpgradeUtil.DownloadTask();
		task.execute(url, AppUpgradeUtil.context.getResources().getString(R.string.app_name));
	}
}
