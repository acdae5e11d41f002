/*
 * Lets the user change their account password. onCreate takes the user data from the launching
 * intent, or from saved state, and wires the save button to editPwd. editPwd checks the three
 * fields, builds a request URL from the user data and both passwords passed through MD5Utils.md5,
 * and sends it. The reply comes back through mHandler, which passes it to processResponse to show
 * the outcome and close the screen on success. The URL is kept in editPwdUrl so the handler can
 * recognise its own reply by the URL's hash code.
 */
package com.zalrinor.android.powerinsight.configurable.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.network.NetWorkUtil;
import com.zalrinor.android.powerinsight.network.Utils;
import com.zalrinor.android.powerinsight.user.Dat;
import com.zalrinor.android.powerinsight.user.EditPwdResp;
import com.zalrinor.android.powerinsight.util.MD5Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import misc.Misc;

public class EditAccountPwdActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "com.zalrinor.android.powerinsight.configurable.ui.EditAccountPwdActivity";

	/**
	 * 传入参数Key
	 */
	public final static String EXTRA_USER_DAT = TAG + ".USER_DAT";

	/**
	 * User and session data that editPwd reads name, id, token and account level from; if it is
	 * null, editPwd fails inside its try block and only logs.
	 */
	private Dat mUsrDat;

	private EditText oldPwdEt, newPwdEt, newConfirmPwdEt;
	private Button mSaveBtn;

	// Http Request
	private String editPwdUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_account_pwd);
		Intent intent = getIntent();
		if (intent != null) {
			mUsrDat = intent.getParcelableExtra(EXTRA_USER_DAT);
		}
		final ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		oldPwdEt = (EditText) findViewById(R.id.et_old_pwd);
		newPwdEt = (EditText) findViewById(R.id.et_new_pwd);
		newConfirmPwdEt = (EditText) findViewById(R.id.et_confirm_new_pwd);
		mSaveBtn = (Button) findViewById(R.id.btn_save);
		// Saved state overrides the intent extra, so a recreated activity keeps what
		// onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			mUsrDat = savedInstanceState.getParcelable(EXTRA_USER_DAT);
		}

		mSaveBtn.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_USER_DAT, mUsrDat);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		final boolean handled;
		switch (menuItem.getItemId()) {
		// The up arrow enabled in onCreate only closes this screen.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(menuItem);
			break;
		}
		return handled;
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the activity, and replies are handled on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only a message whose what equals the hash of the current editPwdUrl is handled; if
			// editPwd builds a new URL before an earlier reply arrives, that reply no longer
			// matches and is dropped.
			if (msg.what == editPwdUrl.hashCode()) {
				Object result = msg.obj;
				// A null obj means the request failed, and arg1 then indexes request_error_desc to
				// pick the message.
				if (result == null) {
					int errorCode = msg.arg1;
					String[] requestError = getResources().getStringArray(R.array.request_error_desc);
					Utils.showToast(EditAccountPwdActivity.this, requestError[errorCode]);
				} else {
					String resultString = (String) result;
					processResponse(resultString);
				}
			}
		}
	};

	private void processResponse(String response) {
		try {
			Log.e(TAG, "" + response);
			EditPwdResp resp = Misc.json2obj(response, EditPwdResp.class);
			// dat is the result code: 0 means a server error whose err field indexes
			// rsp_err_code_desc, -1 means the old password was wrong, and any other value counts
			// as success and closes the screen.
			if (resp.dat == 0) {
				String[] errDesc = getResources().getStringArray(R.array.rsp_err_code_desc);
				Utils.showToast(this, errDesc[resp.err]);
			} else if (resp.dat == -1) {
				Utils.showToast(this, getString(R.string.account_old_pwd_error));
			} else {
				Utils.showToast(this, R.string.account_edit_pwd_success);
				finish();
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("process response=%s error:", response), e);
			Utils.showToast(this, R.string.account_response_error);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			editPwd();
			break;

		default:
			break;
		}
	}

	/**
	 * Percent-encodes a value for the query string; for example "a b@c" becomes "a+b%40c".
	 */
	private String encodeUTF(String str) throws UnsupportedEncodingException {
		return URLEncoder.encode(str, "UTF-8");
	}

	private void editPwd() {
		try {
			String oldPwd = oldPwdEt.getText().toString().trim();
			String newPwd = newPwdEt.getText().toString().trim();
			String newConfirmPwd = newConfirmPwdEt.getText().toString().trim();
			// All three trimmed fields must be non-empty. The new password is then limited to 24
			// characters, and only after that are the two new entries compared.
			if (!TextUtils.isEmpty(oldPwd) && !TextUtils.isEmpty(newPwd) && !TextUtils.isEmpty(newConfirmPwd)) {
				if (newPwd.length() > 24 || newConfirmPwd.length() > 24) {
					Utils.showToast(this, getString(R.string.account_password_hint));
				} else {
					if (!newPwd.equals(newConfirmPwd)) {
						Utils.showToast(this, getString(R.string.account_new_pwd_diff_tip));
					} else {
						// The URL is stored in the field before sending because mHandler matches
						// the reply against its hash. Only the username and token are URL-encoded.
						editPwdUrl = com.zalrinor.android.powerinsight.network.Misc.printf2Str("https://api.example/pia/?action=editPwd&username=%s&id=%s&token=%s&accountLevel=%d&newPwd=%s&password=%s", encodeUTF(mUsrDat.user.usr), mUsrDat.user.id, encodeUTF(mUsrDat.token), mUsrDat.user.accountLevel, MD5Utils.md5(newPwd), MD5Utils.md5(oldPwd));
						NetWorkUtil.getInstance().requestString(this, editPwdUrl, true, getString(R.string.Processing), mHandler);
					}
				}
			} else {
				Utils.showToast(this, getString(R.string.account_password) + getString(R.string.account_not_empty));
			}
		} catch (Exception e) {
			Log.e(TAG, "save exception", e);
		}
	}
}
