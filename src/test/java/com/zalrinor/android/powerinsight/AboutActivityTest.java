package com.zalrinor.android.powerinsight;

import static com.zalrinor.android.powerinsight.AccountServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Rule
    public AccountServiceRule service = new AccountServiceRule();

    @Test
    public void newerVersionOffersTheUpdateAndRefusesAnApkNotSignedLikeTheApp() {
        // The rule starts the server at 1.0.0, so 1.0.1 is newer than the 1.0.0 the screen shows.
        service.server.setVersion("1.0.1");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.activity_about_textview_version)).getText().toString());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String refused = activity.getString(R.string.soft_update_fail);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Environment.getExternalStorageDirectory(), "PowerInsight/PowerInsight.apk");
        // The saved file has the full length of the rule's apk, so the whole body was written
        // before it was refused.
        assertEquals(service.apk.length(), saved.length());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void sameVersionSaysThereIsNoUpdate() {
        // The server keeps the rule's 1.0.0, which equals the app's version.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String none = activity.getString(R.string.soft_update_no);
        waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
    }
}
