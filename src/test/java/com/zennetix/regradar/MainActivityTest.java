package com.zennetix.regradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.ui.account.LoginFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTestBase {

    /**
     * A tab is selected when its icon was made from the pressed drawable and its label uses the
     * action bar colour; getCreatedFromResId tells which resource the icon came from.
     */
    private void assertTab(int iconId, int textId, int drawable, int color) {
        ImageView icon = (ImageView) activity.findViewById(iconId);
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(color), ((TextView) activity.findViewById(textId)).getCurrentTextColor());
    }

    @Test
    public void startsOnRegistrationTabAndTabsFollowTapsAndSwipes() {
        launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_mainViewPager);
        // A fresh launch shows page 0, the registration tab.
        assertEquals(0, pager.getCurrentItem());
        assertTab(R.id.iv_registration, R.id.tv_registration, R.drawable.btn_main_tab_take_photo_pressed, R.color.actionbar_background);
        assertTab(R.id.iv_monitor, R.id.tv_monitor, R.drawable.btn_main_tab_report, R.color.gray);

        // Tapping a tab must move the pager, and only that tab shows as pressed.
        activity.findViewById(R.id.tab_monitor).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTab(R.id.iv_registration, R.id.tv_registration, R.drawable.btn_main_tab_take_photo, R.color.gray);
        assertTab(R.id.iv_monitor, R.id.tv_monitor, R.drawable.btn_main_tab_report_pressed, R.color.actionbar_background);

        // Moving the pager directly, as a swipe would, must update the tab highlighting too; the
        // monitor tab drops back to unpressed.
        pager.setCurrentItem(2);
        idle();
        assertTab(R.id.iv_account, R.id.tv_account, R.drawable.btn_main_tab_account_pressed, R.color.actionbar_background);
        assertTab(R.id.iv_monitor, R.id.tv_monitor, R.drawable.btn_main_tab_report, R.color.gray);
    }

    @Test
    public void savedLoginIsRestoredOnTheNextStart() {
        // Registering only creates the account; the explicit login below yields the user whose
        // token must survive.
        registerAndLogin("13900000002", "secret2");
        final User[] user = new User[1];
        AccountManager.getInstance().login("13900000002", "secret2", new Done<User>() {
            @Override
            public void onTaskSucceed(User result) {
                user[0] = result;
            }
        });
        waitFor("login", () -> user[0] != null);

        // A new process: the singleton is gone and MainApplication.onCreate initializes anew.
        ReflectionHelpers.setStaticField(AccountManager.class, "accountManager", null);
        // initialize must bring back the saved login; launch then starts the activity on that
        // state.
        AccountManager.getInstance().initialize();
        launch();
        assertTrue(AccountManager.getInstance().getLoginState());
        // Tokens are compared, not User objects, since the restored user comes from saved state.
        assertEquals(user[0].token, AccountManager.getInstance().getUser().token);
    }

    @Test
    public void backPopsPushedPageThenTwoBacksExit() {
        launch();
        // The page goes into R.id.container, where top() finds it.
        activity.getFragmentController().pushFragment(new LoginFragment());
        idle();
        assertNotNull(top());

        // With a page pushed, back pops it and the activity stays open.
        activity.onBackPressed();
        idle();
        assertNull(top());
        assertFalse(activity.isFinishing());

        // With nothing pushed, the first back only shows the exitNote toast; the second back,
        // straight after, finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exitNote), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
