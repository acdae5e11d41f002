package com.zalrinor.android.powerinsight;

import static com.zalrinor.android.powerinsight.AccountServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.zalrinor.android.powerinsight.configurable.ui.ConfigurableDeviceListActivityCombined;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListExitTest {
    @Rule
    public AccountServiceRule service = new AccountServiceRule();

    /**
     * Logs in as root and waits until the login screen starts its next activity. The list is built
     * from that same intent, so it gets the extras that login put in.
     */
    private ConfigurableDeviceListActivityCombined loggedInList() {
        InitActivity login = InitActivityTest.login(AccountServiceRule.ROOT, AccountServiceRule.ROOT_PASSWORD);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ConfigurableDeviceListActivityCombined.class, intent).setup().get();
    }

    @Test
    public void exitReturnsToTheLoginScreen() {
        ConfigurableDeviceListActivityCombined list = loggedInList();
        assertTrue(shadowOf(list).clickMenuItem(R.id.device_list_action_exit));
        // The exit item leads to InitActivity and to no other screen.
        assertEquals(InitActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void backTwiceLeavesTheList() {
        ConfigurableDeviceListActivityCombined list = loggedInList();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // A single back press does not finish the list; the second press, sent right after it,
        // does.
        assertFalse(list.isFinishing());
        list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(list.isFinishing());
    }
}
