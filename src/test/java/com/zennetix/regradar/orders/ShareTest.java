/*
 * Checks the share-for-points page reached from the account tab. Sharing while logged out opens
 * the login page. Sharing while logged in ends in a success toast and a share entry worth 5 points
 * ahead of the registration entry. The WeChat entry activity is exported in the manifest and
 * finishes itself as soon as it is set up.
 */
package com.zennetix.regradar.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.zennetix.regradar.AppTestBase;
import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.model.Score;
import com.zennetix.regradar.ui.account.LoginFragment;
import com.zennetix.regradar.ui.account.ShareEarnPointFragment;
import com.zennetix.regradar.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ShareTest extends AppTestBase {

    /**
     * Opens the account tab, taps the earned-points row, and checks the page type and its title
     * before returning its view.
     */
    private View openSharePage() {
        activity.findViewById(R.id.tab_account).performClick();
        idle();
        activity.findViewById(R.id.ll_earnedpoints).performClick();
        idle();
        assertTrue(top() instanceof ShareEarnPointFragment);
        View page = top().getView();
        assertEquals(activity.getString(R.string.earnedpoints), ((TextView) page.findViewById(R.id.actionbar_title)).getText().toString());
        return page;
    }

    @Test
    public void shareAsksForLoginWhenLoggedOut() {
        launch();
        openSharePage().findViewById(R.id.btn_share).performClick();
        idle();
        assertTrue(top() instanceof LoginFragment);
    }

    @Test
    public void loggedInShareAddsAShareEntryToThePoints() {
        registerAndLogin("13900007201", "secret1");
        launch();
        openSharePage().findViewById(R.id.btn_share).performClick();
        // The latest toast text can be null before any toast shows; String.valueOf turns that into
        // text that does not match.
        waitFor("share points", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("分享成功"));

        List<Score> scores = OrdersTest.call(AccountManager.getInstance()::loadScores);
        // Two entries: the new share first, then the one from registering.
        assertEquals(2, scores.size());
        assertEquals(Score.FROM_SHARE, scores.get(0).type);
        assertEquals(5, scores.get(0).number);
        assertEquals(Score.FROM_REGISTER, scores.get(1).type);
    }

    @Test
    public void weChatEntryIsDeclaredAndStarts() throws PackageManager.NameNotFoundException {
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), WXEntryActivity.class), 0).exported);
        // setup runs the activity through create, start and resume, and the entry must already be
        // finishing by the end.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertTrue(entry.isFinishing());
    }
}
