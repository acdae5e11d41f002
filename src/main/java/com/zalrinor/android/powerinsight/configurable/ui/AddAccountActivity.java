/*
 * Shows a form for creating a new account on behalf of the signed-in user, whose data arrives as a
 * parcelable extra and is kept across recreation. The permission and account-level spinners show a
 * subset of two resource arrays, a larger one when the current user's level is 0, and each
 * selection is mapped back to its index in the full array. Save validates the fields, builds a
 * URL-encoded request and hands it to NetWorkUtil together with mHandler, which accepts only
 * replies whose what equals the URL's hash code. A successful reply's base64 password is decoded
 * into share text shown in a ShareDialogFragment, and either dialog button sets RESULT_OK and
 * finishes.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ShareActionProvider;
import android.widget.Spinner;

import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.ShareDialogFragment;
import com.zalrinor.android.powerinsight.network.NetWorkUtil;
import com.zalrinor.android.powerinsight.network.Utils;
import com.zalrinor.android.powerinsight.user.AddUserResp;
import com.zalrinor.android.powerinsight.user.Dat;
import com.zalrinor.android.powerinsight.user.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import misc.Misc;

public class AddAccountActivity extends FragmentActivity implements View.OnClickListener, ShareDialogFragment.ShareDialogListener {
    private static final String TAG = AddAccountActivity.class.getName();
    private EditText mUsernameEt;
    private EditText mPwdEt;
    private EditText  mNameEt;
    private EditText  mCompanyNameEt;
    private EditText  mCompanyLocationEt;
    private EditText  mPhoneNumberEt;
    private Spinner  mPermissionSp;
    private Spinner  mAccountLevelSp;
    private Button  mSaveBtn;
    /**
     * Labels actually shown in the permission spinner, in display order; mPermissionRes is the
     * full array whose indices are what gets sent as the permission value.
     */
    private List<String> mPermissionList;
    private String[] mPermissionRes;
    /**
     * The default 4 is the index of the spinner's first entry, mPermissionRes[4], so it agrees
     * with the initial selection.
     */
    private int permission = 4;

    private List<String> mAccountLevelList;
    private String[] mAccountLevelRes;
    /**
     * The default 2 is the index of the only entry every user sees first, mAccountLevelRes[2].
     */
    private int accountLevel = 2;
    /**
     * Used as the key both for the launching Intent's extra and for the saved-state bundle.
     */
    public static final String EXTRA_USER_DAT = "com.zalrinor.android.powerinsight.configurable.ui.AddAccountActivity.USER_DAT";

    /**
     * The current user's data: its token and user.usr go into the add request, and
     * user.accountLevel decides which spinner choices are offered.
     */
    private Dat mUsrDat;
    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu has been created.
     */
    private ShareActionProvider mSharedProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_add_account);    
        Intent intent = getIntent();
        if (intent != null){
            mUsrDat = intent.getParcelableExtra(EXTRA_USER_DAT);
        }
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mUsernameEt = (EditText) this.findViewById(R.id.et_username);
        mPwdEt = (EditText) this.findViewById(R.id.et_password);
        mNameEt = (EditText) this.findViewById(R.id.et_name);
        mCompanyNameEt = (EditText) this.findViewById(R.id.et_company);
        mCompanyLocationEt = (EditText) this.findViewById(R.id.et_company_location);
        mPhoneNumberEt = (EditText) this.findViewById(R.id.et_phone_number);
        mPermissionSp = (Spinner) this.findViewById(R.id.sp_permission);
        mAccountLevelSp = (Spinner) this.findViewById(R.id.sp_account_level);
        mSaveBtn = (Button) this.findViewById(R.id.btn_save);
        // A saved-state value replaces whatever the Intent supplied, so a recreated activity keeps
        // the user it was showing.
        if (savedInstanceState != null){
            mUsrDat = savedInstanceState.getParcelable(EXTRA_USER_DAT);;
        }    
        mSaveBtn.setOnClickListener(this);
        mPermissionList = new ArrayList<String>();
        mPermissionRes = this.getResources().getStringArray(R.array.permissions);

        // indices into R.array.permissions; the extra two are offered only to level-0 accounts
        mPermissionList.add(mPermissionRes[4]);
        mPermissionList.add(mPermissionRes[3]);
        mPermissionList.add(mPermissionRes[1]);

        // For a level-0 user the list becomes indices 4, 3, 1, 2, 0 in that order; other users get
        // only 4, 3, 1.
        if (mUsrDat.user.accountLevel == 0){
            mPermissionList.add(mPermissionRes[2]);
            mPermissionList.add(mPermissionRes[0]);
        }

        ArrayAdapter<String> permissionAdapter = new ArrayAdapter<String>(
                this,android.R.layout.simple_spinner_item, mPermissionList);
        permissionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        mPermissionSp.setAdapter(permissionAdapter);
        // The listener turns the chosen position back into a resource index stored in permission.
        mPermissionSp.setOnItemSelectedListener(mPermissionSelectedListener);

        mAccountLevelList = new ArrayList<String>();
        mAccountLevelRes = this.getResources().getStringArray(R.array.account_levels);

        // indices into R.array.account_levels
        mAccountLevelList.add(mAccountLevelRes[2]);
        // A level-0 user may pick index 2 or 1; everyone else gets index 2 only.
        if (mUsrDat.user.accountLevel == 0){
            mAccountLevelList.add(mAccountLevelRes[1]);
        }

        ArrayAdapter<String> accountLevelAdapter = new ArrayAdapter<String>(
                this,android.R.layout.simple_spinner_item, mAccountLevelList);
        accountLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        mAccountLevelSp.setAdapter(accountLevelAdapter);
        mAccountLevelSp.setOnItemSelectedListener(mAccountLevelSelectedListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the user data under the same key onCreate reads back from savedInstanceState.
        outState.putParcelable(EXTRA_USER_DAT, mUsrDat);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_add, menu);
        MenuItem shareItem = menu.findItem(R.id.account_share);
        // The share item starts hidden; its provider is kept so shareUserInfo can attach a send
        // Intent to it later.
        shareItem.setVisible(false);//initially invisible
        mSharedProvider = (ShareActionProvider) shareItem.getActionProvider();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean retval = true;
        switch(id) {
            // The Up button just closes the screen without setting a result.
            case  android.R.id.home:{
                AddAccountActivity.this.finish();
                break;
            }
            default:{
                retval = super.onOptionsItemSelected(item);
                break;
            }
        }
        return retval;
    }

    private AdapterView.OnItemSelectedListener mPermissionSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String permissionStr = mPermissionList.get(position);
            // Maps the label back to its index in the full array, e.g. position 1 shows
            // mPermissionRes[3], so permission becomes 3; indexOf returns the first match if two
            // labels were equal.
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
            // For a level-0 user, position 1 shows mAccountLevelRes[1], so accountLevel becomes 1.
            accountLevel = Arrays.asList(mAccountLevelRes).indexOf(accountLevelStr);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * URL of the most recent add request; its hash code is the message what that mHandler waits
     * for.
     */
    private String addUrl = "";
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            // Messages whose what differs from the current addUrl's hash are ignored, so a reply
            // only counts when it matches the request last built.
            if (what == addUrl.hashCode()){
                Object obj = msg.obj;
                // A null obj is handled as a failed request, with arg1 used as an index into
                // request_error_desc for the toast text.
                if (obj == null){
                    int errCode = msg.arg1;
                    String[] requestsStrings = getResources().getStringArray(R.array.request_error_desc);
                    Utils.showToast(AddAccountActivity.this, requestsStrings[errCode]);
                }
                else{
                    String resp = (String) obj;
                    processResponse(resp);
                }
            }
        }
    };

    /**
     * Kept as a field so onDialogShareClick can send the same text after the dialog closes.
     */
    private String mShareText = "";
    private void processResponse(String resp) {
        try{
            // the response carries the new account's password, so only its size is logged
            Log.e(TAG, "response length=" + (resp == null ? 0 : resp.length()));
            // Any exception here, such as malformed JSON or an err value outside the description
            // array, falls to the catch and shows the generic response error.
            AddUserResp addUserResp = Misc.json2obj(resp, AddUserResp.class);
            User user = addUserResp.dat;
            // A missing dat is treated as a server-side rejection, and err indexes
            // rsp_err_code_desc for the message.
            if (user == null){
                String [] rspErrStrings = getResources().getStringArray(R.array.rsp_err_code_desc);
                String msg = rspErrStrings[addUserResp.err];
                Utils.showToast(this, msg);
            }
            else{
                String username   = addUserResp.dat.username;
                // The password comes base64-encoded; the decoded bytes become a String in the
                // platform default charset.
                String password = new String(com.zalrinor.android.powerinsight.network.Misc.base64dec(addUserResp.dat.password), Charset.defaultCharset());
                mShareText  = buildShareText(username, password);
                ShareDialogFragment dialog =  ShareDialogFragment.newInstance(mShareText);
                dialog.show(getSupportFragmentManager(), "ShareDialog");
            }
        }
        catch(Exception e){
            Log.e(TAG, "process response error:", e);
            Utils.showToast(this, R.string.account_response_error);
        }
    }

    /**
     * Builds the same text as the dialog path and attaches it to the action bar's share provider;
     * it does nothing when the menu has not been created yet.
     */
    private void shareUserInfo (String username, String password){
        String shareText = buildShareText(username, password);
        if(mSharedProvider != null){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            mSharedProvider.setShareIntent(intent);
        }
    }

    private String buildShareText(String username, String password) {
        StringBuilder sb = new StringBuilder();
        // For username alice and password secret the result is CRLF, success text, two CRLFs, then
        // "<username label>:alice " plus CRLF, then "<password label>:secret".
        sb.append(String.format("\r\n%s\r\n\r\n", getString(R.string.account_add_success)));
        sb.append(String.format("%s:%s \r\n", getString(R.string.account_username), username));
        sb.append(String.format("%s:%s", getString(R.string.account_password), password));
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch(id){
            case R.id.btn_save: {
                saveUser();
                break;
            }
        }
    }

    /**
     * Form-style URL encoding in UTF-8, so "Acme Ltd" becomes "Acme+Ltd" and reserved characters
     * become %XX escapes.
     */
    private String encodeUTF(String s) throws UnsupportedEncodingException{
        return URLEncoder.encode(s,"UTF-8");    
    }

    /**
     * Checks run in this order on trimmed text: username required and at most 32 chars, name
     * optional and at most 64, company required and at most 128, location required and at most
     * 256; phone is sent unchecked. The first failing check shows a toast and returns before any
     * request is made.
     */
    private void saveUser(){
        try{
            String username = mUsernameEt.getText().toString().trim();
            if (TextUtils.isEmpty(username)){
                Utils.showToast(this, getString(R.string.account_username) + getString(R.string.account_not_empty));
                return;
            }
            if (username.length() > 32){
                Utils.showToast(this, getString(R.string.account_username_hint));
                return;
            }
            String strName = mNameEt.getText().toString().trim();
            if (!TextUtils.isEmpty(strName) && (strName.length() > 64)){
                Utils.showToast(this, getString(R.string.account_name_hint));
                return;
            }
            String strPhoneNumber = mPhoneNumberEt.getText().toString().trim();
            String strCompanyName = mCompanyNameEt.getText().toString().trim();
            if (TextUtils.isEmpty(strCompanyName)){
                Utils.showToast(AddAccountActivity.this, getString(R.string.account_company) + getString(R.string.account_not_empty));
                return;
            }
            if (strCompanyName.length() > 128){
                Utils.showToast(AddAccountActivity.this, getString(R.string.account_company_hint));
                return;
            }
            String strCompanyLocation = mCompanyLocationEt.getText().toString().trim();
            Log.d(TAG, "permission=" + permission + ";accountLevel=" + accountLevel);
            if (TextUtils.isEmpty(strCompanyLocation)){
                Utils.showToast(AddAccountActivity.this, getString(R.string.account_company_location) + getString(R.string.account_not_empty));
                return;
            }
            if (strCompanyLocation.length() > 256){
                Utils.showToast(AddAccountActivity.this, getString(R.string.account_company_location_hint));
                return;
            }
            // addUrl is assigned before the request is sent so the handler's hash check matches
            // this reply; every string value is URL-encoded, permission and accountLevel go in as
            // plain integers, and ownership is the current user's usr.
            addUrl = com.zalrinor.android.powerinsight.network.Misc.printf2Str("https://powerinsight.example/pia/?action=add&username=%s&token=%s&name=%s&phoneNumber=%s&companyName=%s&companyLocation=%s&permission=%d&accountLevel=%d&ownership=%s", 
                    encodeUTF(username), 
                    encodeUTF(mUsrDat.token),
                    encodeUTF(strName),
                    encodeUTF(strPhoneNumber),
                    encodeUTF(strCompanyName),
                    encodeUTF(strCompanyLocation),
                    permission, accountLevel, encodeUTF(mUsrDat.user.usr));
            // the URL carries the session token, so it is not logged
            Log.e(TAG, "add account request: username=" + username);
            // The reply, or the failure code, comes back to mHandler.
            NetWorkUtil.getInstance().requestString(AddAccountActivity.this,  addUrl, true, getString(R.string.Processing), mHandler);
        }
        catch(Exception e){
            // Exceptions here, including encoding errors, are only logged and the user sees no
            // message.
            Log.e(TAG, "save exception",  e);
        }
    }

    @Override
    public void onDialogShareClick(ShareDialogFragment dialog) {
        // Offers mShareText through a system chooser, then closes with RESULT_OK since the account
        // already exists.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.account_share)));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDialogCancelClick(ShareDialogFragment dialog) {
        // Cancelling also reports RESULT_OK because the account was created before the dialog
        // appeared.
        setResult(RESULT_OK);
        finish();
    }
}
