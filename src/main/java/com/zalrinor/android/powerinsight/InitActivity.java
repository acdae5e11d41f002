/*
 * Runs the login screen. It URL-encodes the trimmed user name and an MD5 hash of the password,
 * sends them to the account service through NetWorkUtil, and waits for the reply on mHandler. The
 * handler matches a reply by the hash code of the last request URL and shows a toast when the
 * request fails or the service returns an error code. On success it parses an AuthResp, starts the
 * device list with the user data and a permission bit, and finishes itself.
 */
package com.zalrinor.android.powerinsight;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.zalrinor.android.powerinsight.configurable.ui.ConfigurableDeviceListActivityCombined;
import com.zalrinor.android.powerinsight.network.NetWorkUtil;
import com.zalrinor.android.powerinsight.network.Utils;
import com.zalrinor.android.powerinsight.network.WapConstant;
import com.zalrinor.android.powerinsight.user.AuthResp;
import com.zalrinor.android.powerinsight.util.MD5Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import misc.Misc;

/**
 * Login screen and launcher: the name and the MD5 of the password go to the account service; a
 * good answer opens the device list with the user's Dat and permission mask.
 */
public class InitActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "com.zalrinor.android.powerinsight.InitActivity";

	private EditText mUserEt, mPwdEt;

	// Http Request
	private String authUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		mUserEt = (EditText) findViewById(R.id.user_et);
		mPwdEt = (EditText) findViewById(R.id.pass_word_et);
		findViewById(R.id.login_button).setOnClickListener(this);
	}

	/**
	 * The handler is created while the activity is constructed, so it runs on the main thread. It
	 * ignores any message whose what differs from the current authUrl's hash. When obj is null,
	 * arg1 indexes request_error_desc.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == authUrl.hashCode()) {
				Object result = msg.obj;
				if (result == null) {
					String[] requestError = getResources().getStringArray(R.array.request_error_desc);
					Utils.showToast(InitActivity.this, requestError[msg.arg1]);
				} else {
					processResponse((String) result);
				}
			}
		}
	};

	private void processResponse(String response) {
		try {
			AuthResp resp = Misc.json2obj(response, AuthResp.class);
			// A missing dat means the service rejected the login. err indexes rsp_err_code_desc;
			// anything that throws while parsing or looking up ends in the catch below, which only
			// logs.
			if (resp.dat == null) {
				String[] errDesc = getResources().getStringArray(R.array.rsp_err_code_desc);
				Utils.showToast(this, errDesc[resp.err]);
			} else {
				// group i of PublicClass.USER_GROUP weighs 1 << (4 - i), as Config.parserPermission reads it
				Intent intent = new Intent(this, ConfigurableDeviceListActivityCombined.class);
				intent.putExtra(ConfigurableDeviceListActivityCombined.EXTRA_USER_DAT, resp.dat);
				// Example: permission 0 gives 1 << 4 = 16, and permission 4 gives 1 << 0 = 1.
				intent.putExtra(ConfigurableDeviceListActivityCombined.EXTRA_USER_PERMISSION, 1 << (4 - resp.dat.user.permission));
				startActivity(intent);
				// finish() removes the login screen from the back stack, so pressing Back in the
				// device list does not return here.
				finish();
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("process response=%s error:", response), e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.login_button) {
			login();
		}
	}

	private String encodeUTF(String str) throws UnsupportedEncodingException {
		return URLEncoder.encode(str, "UTF-8");
	}

	private void login() {
		String name = mUserEt.getText().toString().trim();
		// Unlike the name, the password is not trimmed, so leading or trailing spaces are part of
		// it.
		String pwd = mPwdEt.getText().toString();
		if (TextUtils.isEmpty(name)) {
			Utils.showToast(this, R.string.Name_empty);
		} else if (TextUtils.isEmpty(pwd)) {
			Utils.showToast(this, R.string.Pass_empty);
		} else {
			try {
				// authUrl is overwritten before the request so the handler compares the reply with
				// this request. Both values are URL-encoded so characters such as & or = cannot
				// break the query string.
				authUrl = com.zalrinor.android.powerinsight.network.Misc.printf2Str(WapConstant.URLPREFIX + "action=auth&username=%s&password=%s", encodeUTF(name), encodeUTF(MD5Utils.md5(pwd)));
				NetWorkUtil.getInstance().requestString(this, authUrl, true, getString(R.string.Logining), mHandler);
			} catch (Exception e) {
				Log.e(TAG, "login exception", e);
			}
		}
	}
}
