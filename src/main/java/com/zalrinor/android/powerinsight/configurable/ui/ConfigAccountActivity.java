/*
 * Lets an account holder edit or delete another user account from a form, sending the changes to a
 * remote service as URL query requests. onCreate reads the logged-in user's data, the edited user
 * and the ownership names from the intent, or from saved state when recreating. It then fills the
 * three spinners and the form fields. The spinner listeners keep the permission, accountLevel and
 * ownership fields current. saveUser or deleteUser builds a request URL, which either goes out at
 * once or waits for SpinnerDialogFragment to supply a new ownership. mHandler routes each reply to
 * the matching response parser.
 */
package com.zalrinor.android.powerinsight.configurable.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.SpinnerDialogFragment;
import com.zalrinor.android.powerinsight.network.NetWorkUtil;
import com.zalrinor.android.powerinsight.network.Utils;
import com.zalrinor.android.powerinsight.user.Dat;
import com.zalrinor.android.powerinsight.user.DeleteUserResp;
import com.zalrinor.android.powerinsight.user.UpdateUserResp;
import com.zalrinor.android.powerinsight.user.User;
import com.zalrinor.android.powerinsight.util.MD5Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import misc.Misc;

public class ConfigAccountActivity extends FragmentActivity implements View.OnClickListener, SpinnerDialogFragment.SpinnerDialogListener {

	public static final String EXTRA_USER_DAT = "com.zalrinor.android.powerinsight.configurable.ui.ConfigAccountActivity.USER_DAT";
	public static final String EXTRA_USER = "com.zalrinor.android.powerinsight.configurable.ui.ConfigAccountActivity.USER";
	public static final String EXTRA_OWNERSHIPS = "com.zalrinor.android.powerinsight.configurable.ui.ConfigAccountActivity.OWNERSHIPS";

	private static final String TAG = "com.zalrinor.android.powerinsight.configurable.ui.ConfigAccountActivity";

	private EditText mUsernameEt;
	private EditText mPwdEt;
	private EditText mNameEt;
	private EditText mCompanyNameEt;
	private EditText mCompanyLocationEt;
	private EditText mPhoneNumberEt;
	private Spinner mPermissionSp;
	private Spinner mAccountLevelSp;
	private Spinner mOwnershipSp;

	private Button mSaveBtn;

	private List<String> mPermissionList;
	private String[] mPermissionRes;
	private List<String> mAccountLevelList;
	private String[] mAccountLevelRes;

	private ArrayAdapter<String> mPermissionAdapter;
	private ArrayAdapter<String> mAccountLevelAdapter;
	private ArrayAdapter<String> mOwnershipAdapter;

	private ArrayList<String> mOwnershipList;

	/**
	 * Backs the ownership spinner: the ArrayAdapter holds this same list, so clearing and
	 * refilling it and then calling notifyDataSetChanged changes the choices in place.
	 */
	private ArrayList<String> mOwnerSpinnerList = new ArrayList<String>();

	private User mUser;

	private Dat mUsrDat;
	/**
	 * These defaults equal the resource indexes of the first entries put in each spinner
	 * (permissions[4], account_levels[2]), so they match the initial selection.
	 */
	private int permission = 4;
	private int accountLevel = 2;
	private String ownership;
	private AdapterView.OnItemSelectedListener mOwnershipSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Reads from the adapter's backing list, so position lines up with what the spinner
			// shows.
			ownership = mOwnerSpinnerList.get(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	private AdapterView.OnItemSelectedListener mPermissionSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String permissionStr = mPermissionList.get(position);
			// Stores the label's index in the full resource array, not the spinner position:
			// picking the second spinner entry, permissions[3], gives permission=3.
			permission = Arrays.asList(mPermissionRes).indexOf(permissionStr);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	private AdapterView.OnItemSelectedListener mAccountLevelSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String accountLevelStr = mAccountLevelList.get(position);
			// Same mapping as for permission: the first spinner entry is account_levels[2], so it
			// yields accountLevel=2.
			accountLevel = Arrays.asList(mAccountLevelRes).indexOf(accountLevelStr);
			mOwnerSpinnerList.clear();

			// Level 1 accounts may only be owned by the logged-in user, so that single name is
			// offered; any other level gets every ownership except the edited user's own name.
			if (accountLevel == 1) {
				mOwnerSpinnerList.add(mUsrDat.getUser().usr);
				mOwnershipAdapter.notifyDataSetChanged();
			} else {
				mOwnerSpinnerList.addAll(mOwnershipList);
				mOwnerSpinnerList.remove(mUser.username);
				mOwnershipAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_account);

		Intent intent = getIntent();

		if (intent != null) {
			mUsrDat = intent.getParcelableExtra(EXTRA_USER_DAT);
			mUser = intent.getParcelableExtra(EXTRA_USER);
			mOwnershipList = intent.getStringArrayListExtra(EXTRA_OWNERSHIPS);
		}

		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mUsernameEt = (EditText) findViewById(R.id.et_username);
		mPwdEt = (EditText) findViewById(R.id.et_password);
		mNameEt = (EditText) findViewById(R.id.et_name);
		mCompanyNameEt = (EditText) findViewById(R.id.et_company);
		mCompanyLocationEt = (EditText) findViewById(R.id.et_company_location);
		mPhoneNumberEt = (EditText) findViewById(R.id.et_phone_number);
		mPermissionSp = (Spinner) findViewById(R.id.sp_permission);
		mAccountLevelSp = (Spinner) findViewById(R.id.sp_account_level);
		mOwnershipSp = (Spinner) findViewById(R.id.sp_ownership);

		mSaveBtn = (Button) findViewById(R.id.btn_save);

		// Saved state replaces the intent extras, so a recreated activity keeps the same user
		// data.
		if (savedInstanceState != null) {
			mUsrDat = savedInstanceState.getParcelable(EXTRA_USER_DAT);
			mUser = savedInstanceState.getParcelable(EXTRA_USER);
			mOwnershipList = savedInstanceState.getStringArrayList(EXTRA_OWNERSHIPS);
		}

		// Dialog candidates leave out both the edited user and the logged-in user's own name.
		mDialogOwnershipList.clear();
		mDialogOwnershipList.addAll(mOwnershipList);
		mDialogOwnershipList.remove(mUser.username);
		mDialogOwnershipList.remove(mUsrDat.user.usr);

		mOwnerSpinnerList.clear();
		mOwnerSpinnerList.addAll(mOwnershipList);
		mOwnerSpinnerList.remove(mUser.username);

		mSaveBtn.setOnClickListener(this);

		// The spinners must be built before initInputData, which looks up labels in mPermissionRes
		// and mAccountLevelRes and positions in their lists.
		initPermissionSpinner();
		initAccountSpinner();
		initOwnershipSpinner();
		initInputData();
	}

	private void initInputData() {
		mUsernameEt.setText(mUser.username);
		mUsernameEt.setEnabled(false);
		mNameEt.setText(mUser.name);
		mCompanyNameEt.setText(mUser.companyName);
		mCompanyLocationEt.setText(mUser.companyLocation);
		mPhoneNumberEt.setText(mUser.phoneNumber);

		// mUser.permission is a resource index. It is turned back into a spinner position:
		// permission 1 gives the label permissions[1], which is the third entry added, so the
		// position is 2.
		String permissionStr = mPermissionRes[mUser.permission];
		int indexPermission = mPermissionList.indexOf(permissionStr);

		mPermissionSp.setSelection(indexPermission);

		String accountLevelStr = mAccountLevelRes[mUser.accountLevel];
		int indexAccountLevel = mAccountLevelList.indexOf(accountLevelStr);

		mAccountLevelSp.setSelection(indexAccountLevel);

		int indexOwnership = mOwnerSpinnerList.indexOf(mUser.ownership);

		Log.e(TAG, String.format("ownership=%s and spinnerIndex=%d", mUser.ownership, indexOwnership));

		mOwnershipSp.setSelection(indexOwnership);
	}

	/**
	 * Matches the account-level listener's rule for the initial user: a level 1 user gets only the
	 * logged-in user as owner.
	 */
	private void initOwnershipSpinner() {
		if (mUser.accountLevel == 1) {
			mOwnerSpinnerList.clear();
			mOwnerSpinnerList.add(mUsrDat.user.usr);
		}

		mOwnershipAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mOwnerSpinnerList);

		mOwnershipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mOwnershipSp.setAdapter(mOwnershipAdapter);
		mOwnershipSp.setOnItemSelectedListener(mOwnershipSelectedListener);
	}

	private void initAccountSpinner() {

		mAccountLevelList = new ArrayList<String>();

		mAccountLevelRes = getResources().getStringArray(R.array.account_levels);

		// Every caller can assign level account_levels[2]; only a logged-in user at level 0 is
		// also offered account_levels[1].
		mAccountLevelList.add(mAccountLevelRes[2]);

		if (mUsrDat.user.accountLevel == 0) {
			mAccountLevelList.add(mAccountLevelRes[1]);
		}

		mAccountLevelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mAccountLevelList);

		mAccountLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mAccountLevelSp.setAdapter(mAccountLevelAdapter);
		mAccountLevelSp.setOnItemSelectedListener(mAccountLevelSelectedListener);
	}

	private void initPermissionSpinner() {
		mPermissionList = new ArrayList<String>();
		mPermissionRes = getResources().getStringArray(R.array.permissions);

		// Entries 4, 3 and 1 are always offered; entries 2 and 0 are added only when the logged-in
		// user is at account level 0.
		mPermissionList.add(mPermissionRes[4]);
		mPermissionList.add(mPermissionRes[3]);
		mPermissionList.add(mPermissionRes[1]);

		if (mUsrDat.user.accountLevel == 0) {
			mPermissionList.add(mPermissionRes[2]);
			mPermissionList.add(mPermissionRes[0]);
		}

		mPermissionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPermissionList);

		mPermissionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mPermissionSp.setAdapter(mPermissionAdapter);

		mPermissionSp.setOnItemSelectedListener(mPermissionSelectedListener);
	}

	private void processUpdateResponse(final String result) {
		try {
			Log.e(TAG, "" + result);

			UpdateUserResp updateUserResp = Misc.json2obj(result, UpdateUserResp.class);

			// dat 0 means failure, and err indexes the error description array. dat 1 means
			// success: the result is set to RESULT_OK and the activity finishes. Any other value
			// shows a generic error.
			switch (updateUserResp.dat) {
			case 0:
				Utils.showToast(this, getResources().getStringArray(R.array.rsp_err_code_desc)[updateUserResp.err]);
				break;
			case 1:

				Utils.showToast(this, R.string.account_update_success);
				setResult(RESULT_OK);
				finish();
				break;
			default:
				Utils.showToast(this, R.string.account_response_error);
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("process response=%s error:", result), e);
			Utils.showToast(this, R.string.account_response_error);
		}
	}

	private void processDeleteResponse(final String result) {
		try {
			Log.e(TAG, "" + result);

			DeleteUserResp deleteUserResp = Misc.json2obj(result, DeleteUserResp.class);

			// Uses the same dat/err convention as the update response.
			switch (deleteUserResp.dat) {
			case 0:
				Utils.showToast(this, getResources().getStringArray(R.array.rsp_err_code_desc)[deleteUserResp.err]);
				break;
			case 1:

				Utils.showToast(this, R.string.account_delete_success);
				setResult(RESULT_OK);
				finish();
				break;
			default:
				Utils.showToast(this, R.string.account_response_error);
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("process delete response=%s error:", result), e);
			Utils.showToast(this, R.string.account_response_error);
		}
	}

	// Responses are matched to their request by the hash code of the request URL.
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int what = msg.what;
			// Update is checked first. Both URLs start empty and are reassigned before each
			// request, so the check compares against the most recently sent URL of each kind.
			if (what == updateUrl.hashCode()) {
				Object resultObj = msg.obj;

				// A null result means the request itself failed, and arg1 indexes the request
				// error descriptions.
				if (resultObj == null) {
					int errorCode = msg.arg1;

					String[] requestError = ConfigAccountActivity.this.getResources().getStringArray(R.array.request_error_desc);
					Utils.showToast(ConfigAccountActivity.this, requestError[errorCode]);
					return;
				}

				String result = (String) resultObj;
				processUpdateResponse(result);
			} else if (what == deleteUrl.hashCode()) {

				Object resultObj = msg.obj;

				if (resultObj == null) {
					int errorCode = msg.arg1;

					String[] requestError = ConfigAccountActivity.this.getResources().getStringArray(R.array.request_error_desc);
					Utils.showToast(ConfigAccountActivity.this, requestError[errorCode]);
					return;
				}

				String result = (String) resultObj;
				processDeleteResponse(result);
			}

		}
	};

	private String updateUrl = "";
	private String deleteUrl = "";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			saveUser();
			break;
		}
	}

	/**
	 * Checks the fields in order and stops at the first failure with a toast. Username is required
	 * and limited to 32 characters, name is optional and limited to 64, phone number is unchecked,
	 * company is required and limited to 128, and location is required and limited to 256. The
	 * password is optional and limited to 24. It builds updateUrl from these values and the
	 * listener-held permission, accountLevel and ownership, then sends it or asks for a new
	 * ownership first.
	 */
	private void saveUser() {

		try {
			String username = mUsernameEt.getText().toString().trim();
			if (TextUtils.isEmpty(username)) {
				Utils.showToast(this, getString(R.string.account_username) + getString(R.string.account_not_empty));
				return;
			}

			if (username.length() > 32) {
				Utils.showToast(this, getString(R.string.account_username_hint));
				return;
			}

			String name = mNameEt.getText().toString().trim();

			if (!TextUtils.isEmpty(name)) {
				if (name.length() > 64) {
					Utils.showToast(this, getString(R.string.account_name_hint));
					return;
				}
			}

			String phoneNumber = mPhoneNumberEt.getText().toString().trim();

			String companyName = mCompanyNameEt.getText().toString().trim();
			if (TextUtils.isEmpty(companyName)) {
				Utils.showToast(this, getString(R.string.account_company) + getString(R.string.account_not_empty));
				return;
			}
			if (companyName.length() > 128) {
				Utils.showToast(this, getString(R.string.account_company_hint));
				return;
			}

			String companyLocation = mCompanyLocationEt.getText().toString().trim();

			Log.d(TAG, "permission=" + permission + ";accountLevel=" + accountLevel);

			if (TextUtils.isEmpty(companyLocation)) {
				Utils.showToast(this, getString(R.string.account_company_location) + getString(R.string.account_not_empty));
				return;
			}

			if (companyLocation.length() > 256) {
				Utils.showToast(this, getString(R.string.account_company_location_hint));
				return;
			}

			// Assigns updateUrl afresh on each save, so an earlier newOwnership or password suffix
			// is dropped before new ones are appended.
			updateUrl = com.zalrinor.android.powerinsight.network.Misc.printf2Str("https://service.example/pia/?action=update&id=%d&username=%s&token=%s&name=%s&phoneNumber=%s" + "&companyName=%s&companyLocation=%s&permission=%d&accountLevel=%d&ownership=%s", mUser.id,
					encodeUTF(username), encodeUTF(mUsrDat.token), encodeUTF(name), encodeUTF(phoneNumber), encodeUTF(companyName), encodeUTF(companyLocation), permission, accountLevel, encodeUTF(ownership));

			String password = mPwdEt.getText().toString().trim();

			if (!TextUtils.isEmpty(password)) {

				if (password.length() > 24) {
					Utils.showToast(this, getString(R.string.account_password_hint));
					return;
				}

				// Only the MD5 digest is sent, and only when a password was typed; an empty field
				// leaves the password parameter out.
				password = MD5Utils.md5(password);
				updateUrl += "&password=" + encodeUTF(password);
			}

			Log.e(TAG, "update request for user id=" + mUser.id);

			// Moving a user away from level 1 needs a replacement owner. With exactly two
			// ownership entries the user is only shown a tip; otherwise the dialog asks for one,
			// and the request is sent from onDialogPositiveClick.
			if (mUser.accountLevel == 1 && accountLevel != 1) {
				if (mOwnershipList.size() == 2) {
					Utils.showToast(this, R.string.account_update_no_service_tip);
				} else {
					showNewOwnershipSelector(OP_UPDATE, getString(R.string.account_update_dialog_tip));
				}

			} else {
				NetWorkUtil.getInstance().requestString(this, updateUrl, true, getString(R.string.Processing), mHandler);
			}

		} catch (Exception e) {
			Log.e(TAG, "save exception", e);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_USER_DAT, mUsrDat);
		outState.putParcelable(EXTRA_USER, mUser);
		outState.putStringArrayList(EXTRA_OWNERSHIPS, mOwnershipList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		// Returns through super rather than true, after starting the delete flow.
		case R.id.account_delete:
			deleteUser();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void deleteUser() {
		try {
			// The URL carries the accountLevel field from the spinner, not mUser.accountLevel.
			deleteUrl = com.zalrinor.android.powerinsight.network.Misc.printf2Str("https://service.example/pia/?action=delete&id=%d&username=%s&token=%s&accountLevel=%d&ownership=%s", mUser.id, encodeUTF(mUser.username), encodeUTF(mUsrDat.token), accountLevel, encodeUTF(ownership));

			// A level 2 user is deleted at once. A level 1 user with exactly two ownership entries
			// gets a tip. Every other case, including other levels, goes through the new-ownership
			// dialog.
			if (mUser.accountLevel == 2) {
				NetWorkUtil.getInstance().requestString(this, deleteUrl, true, getString(R.string.Processing), mHandler);
			} else if (mUser.accountLevel == 1 && mOwnershipList.size() == 2) {
				Utils.showToast(this, R.string.account_delete_no_service_tip);
			} else {
				showNewOwnershipSelector(OP_DELETE, getString(R.string.account_delete_dialog_tip));
			}

		} catch (Exception e) {
			Log.e(TAG, "delete exception", e);
		}
	}

	/**
	 * Tags passed into the dialog and read back from dialog.getOp() to decide which pending URL to
	 * finish.
	 */
	private static final String OP_UPDATE = "OP_UPDATE";
	private static final String OP_DELETE = "OP_DELETE";

	private ArrayList<String> mDialogOwnershipList = new ArrayList<String>();

	/**
	 * The dialog receives mDialogOwnershipList as built in onCreate, so its choices do not follow
	 * later account-level changes.
	 */
	private void showNewOwnershipSelector(String op, String tip) {

		SpinnerDialogFragment newFragment = SpinnerDialogFragment.newInstance(mDialogOwnershipList, op, tip);

		newFragment.show(getSupportFragmentManager(), "SpinnerDialog");
	}

	@Override
	public void onDialogPositiveClick(SpinnerDialogFragment dialog) {
		try {
			// Appends the chosen owner to the URL left by saveUser or deleteUser, so it relies on
			// that method having just assigned the URL.
			String newOwnership = dialog.getOwnership();

			if (OP_UPDATE.equals(dialog.getOp())) {
				updateUrl += "&newOwnership=" + encodeUTF(newOwnership);
				Log.d(TAG, "update request with new ownership for user id=" + mUser.id);
				NetWorkUtil.getInstance().requestString(this, updateUrl, true, getString(R.string.Processing), mHandler);
			} else if (OP_DELETE.equals(dialog.getOp())) {
				deleteUrl += "&newOwnership=" + encodeUTF(newOwnership);
				Log.d(TAG, "delete request with new ownership for user id=" + mUser.id);
				NetWorkUtil.getInstance().requestString(this, deleteUrl, true, getString(R.string.Processing), mHandler);
			}

		} catch (Exception e) {
			Log.e(TAG, "dialog request exception", e);
		}
	}

	@Override
	public void onDialogNegativeClick(SpinnerDialogFragment dialog) {
		// Cancelling only shows a toast; the pending URL stays as it is until the next save or
		// delete rebuilds it.
		Utils.showToast(this, R.string.account_update_cancel);
	}

	/**
	 * Form-encodes a value for a query string, so "New York" becomes "New+York" and "&" becomes
	 * "%26".
	 */
	private String encodeUTF(String src) throws UnsupportedEncodingException {
		return URLEncoder.encode(src, "UTF-8");
	}
}
