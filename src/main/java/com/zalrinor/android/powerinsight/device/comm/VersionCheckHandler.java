/*
 * Handles the reply to the version-check request posted by AppUpgradeUtil.checkNewApk. It parses a
 * JSON body whose "dat" object gives the version, description and package URL, and compares that
 * version with the app's own version string using needUpdate. It then shows either an update
 * dialog, whose confirm button is an UpdateConfirmListener, or, when AppUpgradeUtil.type is set, a
 * no-update toast.
 */
package com.zalrinor.android.powerinsight.device.comm;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalrinor.android.powerinsight.R;

import org.json.JSONObject;

class VersionCheckHandler extends Handler {
	
	@Override
	public void handleMessage(Message msg) {
		
		// Messages are matched by the hash code of the request string, so other messages on this
		// handler are ignored.
		if (msg.what == "http://upgrade-server.example/upgrade/app.json".hashCode()) {
			
			try {
				
				JSONObject datObj = new JSONObject(msg.obj.toString()).optJSONObject("dat");
				String versionCode = datObj.optString("ver");
				String versionInfo = datObj.optString("desc");
				String url = datObj.optString("url");
				
				String oldcode = AppUpgradeUtil.context.getResources().getString(R.string.version);

				if (AppUpgradeUtil.needUpdate(oldcode.trim().split("\\."),
						versionCode.trim().split("\\."))) {

					AlertDialog.Builder builder = new AlertDialog.Builder(AppUpgradeUtil.context);
					builder.setTitle(AppUpgradeUtil.context.getResources().getString(R.string.soft_update_title));
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setCancelable(false);

					builder.setMessage(versionInfo);
					
					builder.setPositiveButton(AppUpgradeUtil.context.getResources().getString(R.string.soft_update_now), new UpdateConfirmListener(this, url));
					
					builder.setNeutralButton(AppUpgradeUtil.context.getResources().getString(R.string.soft_update_later), null);
					builder.show();

				} else {
					if (AppUpgradeUtil.type) {
						Toast toast = Toast.makeText(AppUpgradeUtil.context, AppUpgradeUtil.context.getResources()
								.getString(R.string.soft_update_no), Toast.LENGTH_SHORT);
						toast.show();
					}
				}

			} catch (Exception e) {
				// Malformed JSON, a missing "dat" object or a non-numeric version part all end
				// here without any message to the user.
				e.printStackTrace();
			}
		}
	}
}
