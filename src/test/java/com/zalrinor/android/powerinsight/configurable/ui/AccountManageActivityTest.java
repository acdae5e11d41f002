/*
 * Drives the account screens against the account service the rule runs and checks results both on
 * screen and in the server's account store. setUp logs root in over HTTP and adds two accounts
 * through the service. It then reaches the account list as a user does, from the device list's
 * menu, with root's Dat. Each screen a test opens is built by next from the intent the previous
 * screen started, and results are handed back by hand. Changes that depend on a service reply are
 * awaited with waitFor, not asserted at once.
 */
package com.zalrinor.android.powerinsight.configurable.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.zalrinor.android.powerinsight.AccountServiceRule.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.AccountServiceRule;
import com.zalrinor.android.powerinsight.R;
import com.zalrinor.android.powerinsight.network.WapConstant;
import com.zalrinor.android.powerinsight.user.AuthResp;
import com.zalrinor.android.powerinsight.user.Dat;
import com.zalrinor.android.powerinsight.util.MD5Utils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import misc.Misc;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountManageActivityTest {
    @Rule
    public AccountServiceRule service = new AccountServiceRule();
    /**
     * The rule's server, read directly to check what the account store holds.
     */
    private ServerStandIn server;
    private Dat rootDat;
    private AccountManageActivity activity;

    /** GET through the stand-in (the JVM's HTTPS proxy); returns the reply body. */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Form-encodes query values so names and tokens keep their characters inside the URL.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The Dat of a login, built from the auth reply as the login screen does; null when refused. */
    private static Dat login(String username, String password) throws Exception {
        // The password is sent as its MD5, the same form the store keeps for root's password.
        return Misc.json2obj(get(WapConstant.URLPREFIX + "action=auth&username=" + enc(username)
                + "&password=" + MD5Utils.md5(password)), AuthResp.class).dat;
    }

    private List<String> listedRows() {
        // Builds each adapter row view to read username, permission and level as one
        // user/permission/level string, whatever is scrolled into view.
        ListView list = activity.findViewById(R.id.lv_account);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_username)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.tv_permission)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.tv_account_level)).getText());
        }
        return rows;
    }

    private static void type(ActivityController<?> c, int id, String text) {
        ((EditText) c.get().findViewById(id)).setText(text);
    }

    /** Starts the screen the list started for a result, as the framework would. */
    private <T extends Activity> ActivityController<T> next(Class<T> cls) {
        // Takes the next started intent off the queue, so each call consumes one start; it fails
        // if that start is for another screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Before
    public void setUp() throws Exception {
        server = service.server;
        rootDat = login("root", "secret");
        // Extra query parameters ride on the username value, so each add also sets permission and
        // accountLevel; the adds carry root's token.
        for (String account : new String[] {"svc1&permission=1&accountLevel=1", "gen1&permission=4&accountLevel=2"}) {
            get(WapConstant.URLPREFIX + "action=add&token=" + enc(rootDat.token)
                    + "&companyName=Acme&companyLocation=Here&username=" + account);
        }
        // root opens the account list from the device list's menu
        ConfigurableDeviceListActivityCombined list = Robolectric.buildActivity(ConfigurableDeviceListActivityCombined.class,
                new Intent().putExtra(ConfigurableDeviceListActivityCombined.EXTRA_USER_DAT, rootDat)).setup().get();
        assertTrue(shadowOf(list).clickMenuItem(R.id.device_list_account_manage));
        // The account list is built from the intent the menu started, so it receives whatever the
        // device list passes on.
        activity = Robolectric.buildActivity(AccountManageActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        // The rows come from the service, so setUp waits until both added accounts are listed.
        waitFor(() -> listedRows().size() == 2);
    }

    @Test
    public void listsTheAccountsTheUserManages() {
        // Permission 1 with level 1 shows as Service engineer and Service, and permission 4 with
        // level 2 as General user and General.
        assertEquals(List.of("svc1/Service engineer/Service", "gen1/General user/General"), listedRows());
    }

    @Test
    public void addedAccountShowsItsWorkingPasswordAndJoinsTheList() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.account_add);
        // The request is peeked, not consumed, so next can still take the same start and
        // receiveResult can answer it later.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        ActivityController<AddAccountActivity> add = next(AddAccountActivity.class);
        type(add, R.id.et_username, "bob");
        type(add, R.id.et_company, "Acme");
        type(add, R.id.et_company_location, "There");
        add.get().findViewById(R.id.btn_save).performClick();
        waitFor(() -> add.get().getSupportFragmentManager().findFragmentByTag("ShareDialog") != null);

        Dialog share = ((DialogFragment) add.get().getSupportFragmentManager().findFragmentByTag("ShareDialog")).getDialog();
        String shown = ((TextView) share.findViewById(R.id.fragment_dialog_message_textview_msg)).getText().toString();
        // The generated password is the text after the last colon of the share message, and
        // logging in with it proves it is the stored one.
        String password = shown.substring(shown.lastIndexOf(':') + 1);
        assertTrue(shown.contains("bob"));
        assertEquals("bob", login("bob", password).user.usr);

        share.findViewById(R.id.btn_cancel).performClick();
        assertTrue(add.get().isFinishing());
        // The add screen's result code is delivered to the list by hand, and the list then reloads
        // to three rows.
        shadowOf(activity).receiveResult(request.intent, shadowOf(add.get()).getResultCode(), null);
        waitFor(() -> listedRows().size() == 3);
        assertEquals("bob/General user/General", listedRows().get(2));
    }

    @Test
    public void configUpdatesAndDeletesAccountsInTheStore() throws Exception {
        ListView list = activity.findViewById(R.id.lv_account);
        // a row opens once the owner list has arrived too
        waitFor(() -> shadowOf(list).performItemClick(1) && shadowOf(activity).peekNextStartedActivity() != null);
        ActivityController<ConfigAccountActivity> config = next(ConfigAccountActivity.class);
        type(config, R.id.et_name, "Gene");
        ((Spinner) config.get().findViewById(R.id.sp_permission)).setSelection(1); // special
        ((Spinner) config.get().findViewById(R.id.sp_ownership)).setSelection(1); // svc1
        // Idling the main looper runs the spinners' selection callbacks before save reads them.
        shadowOf(Looper.getMainLooper()).idle();
        config.get().findViewById(R.id.btn_save).performClick();
        waitFor(() -> config.get().isFinishing());
        // Selection 1 stored permission 3 and owner svc1.
        ServerStandIn.Account gen1 = server.user("gen1");
        assertEquals("Gene", gen1.name);
        assertEquals(3, gen1.permission);
        assertEquals("svc1", gen1.ownership);

        // Opening gen1 again and choosing delete removes it from the store once the screen
        // finishes.
        shadowOf(list).performItemClick(1);
        ActivityController<ConfigAccountActivity> delete = next(ConfigAccountActivity.class);
        shadowOf(delete.get()).clickMenuItem(R.id.account_delete);
        waitFor(() -> delete.get().isFinishing());
        assertNull(server.user("gen1"));
    }

    @Test
    public void ownPasswordChangesOnlyWithTheRightOldOne() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.account_edit);
        ActivityController<EditAccountPwdActivity> edit = next(EditAccountPwdActivity.class);
        type(edit, R.id.et_old_pwd, "wrong");
        type(edit, R.id.et_new_pwd, "newpass");
        type(edit, R.id.et_confirm_new_pwd, "newpass");
        edit.get().findViewById(R.id.btn_save).performClick();
        // The expected toast text is read from resources, so the check follows the app's own
        // string.
        String oldPwdError = edit.get().getString(R.string.account_old_pwd_error);
        waitFor(() -> oldPwdError.equals(ShadowToast.getTextOfLatestToast()));
        // A refused change leaves root's stored MD5 untouched.
        assertEquals(MD5Utils.md5("secret"), server.user("root").password);

        type(edit, R.id.et_old_pwd, "secret");
        edit.get().findViewById(R.id.btn_save).performClick();
        waitFor(() -> edit.get().isFinishing());
        // After the change the old password is refused, so login gives a null Dat, and the new one
        // works.
        assertNull(login("root", "secret"));
        assertEquals("root", login("root", "newpass").user.usr);
    }
}
