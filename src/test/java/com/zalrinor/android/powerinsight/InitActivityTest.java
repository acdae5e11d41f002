package com.zalrinor.android.powerinsight;

import static com.zalrinor.android.powerinsight.AccountServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zalrinor.android.powerinsight.configurable.ui.ConfigurableDeviceListActivityCombined;
import com.zalrinor.android.powerinsight.user.Dat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
    @Rule
    public AccountServiceRule service = new AccountServiceRule();

    /** Types the name and password on the login screen and taps login. */
    static InitActivity login(String name, String password) {
        // setup takes the activity through create, start and resume, so its views exist and can be
        // filled.
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_et)).setText(name);
        ((EditText) activity.findViewById(R.id.pass_word_et)).setText(password);
        // The click returns before any reply, so callers must wait for the outcome or idle the
        // looper.
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void launcherShowsTheLoginForm() {
        // Asks the package manager for the launcher intent of the app's package, which must name
        // InitActivity.
        Intent launch = Robolectric.buildActivity(InitActivity.class).get().getPackageManager()
                .getLaunchIntentForPackage("com.zalrinor.android.powerinsight");
        assertEquals(InitActivity.class.getName(), launch.getComponent().getClassName());
        InitActivity activity = Robolectric.buildActivity(InitActivity.class, launch).setup().get();
        assertTrue(activity.findViewById(R.id.user_et).isShown());
        assertTrue(activity.findViewById(R.id.pass_word_et).isShown());
        assertTrue(activity.findViewById(R.id.login_button).isShown());
    }

    @Test
    public void rightPasswordOpensTheDeviceListWithDatAndMask() {
        InitActivity activity = login(AccountServiceRule.ROOT, AccountServiceRule.ROOT_PASSWORD);
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity below
        // still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigurableDeviceListActivityCombined.class.getName(), next.getComponent().getClassName());
        Dat dat = next.getParcelableExtra(ConfigurableDeviceListActivityCombined.EXTRA_USER_DAT);
        assertEquals(AccountServiceRule.ROOT, dat.user.usr);
        assertNotNull(dat.token);
        // root is an engineer (permission 0): the engineer bit of Config.parserPermission
        assertEquals(16, next.getIntExtra(ConfigurableDeviceListActivityCombined.EXTRA_USER_PERMISSION, 0));
        // The login screen finishes once it hands over to the list.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServiceErrorText() {
        InitActivity activity = login(AccountServiceRule.ROOT, "wrong");
        // The expected toast is read from resources as entry 8 of rsp_err_code_desc, so the check
        // follows the app's own text.
        String expected = activity.getResources().getStringArray(R.array.rsp_err_code_desc)[8];
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // A refused login starts no activity and stays on the form.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldShowsItsMessageAndSendsNothing() {
        InitActivity activity = login("", AccountServiceRule.ROOT_PASSWORD);
        // The empty-field check happens without a request, so one idle of the main looper is
        // enough here instead of waitFor.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.Name_empty), ShadowToast.getTextOfLatestToast());
        // A second login screen checks an empty password while the name is filled.
        login(AccountServiceRule.ROOT, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.Pass_empty), ShadowToast.getTextOfLatestToast());
        // a request would have shown the progress dialog
        assertNull(ShadowDialog.getLatestDialog());
    }
}
