/*
 * Drives the account pages through the running app and checks both the screens and the
 * AccountManager singleton's state. Accounts are made directly through AccountManager, then logged
 * out, so each test opens on the logged-out centre unless it logs in first. Views are looked up
 * either in the account centre, which is a main pager page, or in the page pushed on top of it.
 * Toast checks use ShadowToast, reset or counted before a tap, so an earlier toast cannot end a
 * wait.
 */
package com.zennetix.regradar.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zennetix.regradar.AppTestBase;
import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.ui.account.AboutFragment;
import com.zennetix.regradar.ui.account.ActivationVIPFragment;
import com.zennetix.regradar.ui.account.ChangePasswordFragment;
import com.zennetix.regradar.ui.account.ForgetpasswordFragment;
import com.zennetix.regradar.ui.account.LoginFragment;
import com.zennetix.regradar.ui.account.NewPasswordFragment;
import com.zennetix.regradar.ui.account.RigisterFragment;
import com.zennetix.regradar.ui.account.RigistertwoFragment;
import com.zennetix.regradar.ui.account.SetAndHelpFragment;
import com.zennetix.regradar.ui.account.UserArgeenmentFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Register, login/logout, passwords, VIP, settings and about. */
public class AccountCenterTest extends AppTestBase {

    /** Starts the app and taps the account tab. */
    private void openAccountTab() {
        launch();
        activity.findViewById(R.id.tab_account).performClick();
        idle();
    }

    /** A view of the account centre (a pager page, under the pushed pages). */
    private View center(int id) {
        // Searching only under the main view pager keeps a same-id view in a pushed page from
        // being returned instead of the centre's. The login page has its own btn_login, for
        // example.
        return activity.findViewById(R.id.vp_mainViewPager).findViewById(id);
    }

    private void waitTop(Class<?> page) {
        // The condition checks the class, not the instance, so any new instance of that page ends
        // the wait. The simple name only labels it.
        waitFor(page.getSimpleName(), () -> page.isInstance(top()));
    }

    private void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps a button and waits for the toast it brings; clears the last toast first. */
    private void tapForToast(int id, String text) {
        // Without the reset, a toast with the same text left from an earlier tap would satisfy
        // waitToast at once.
        ShadowToast.reset();
        tap(id);
        waitToast(text);
    }

    /** Taps for a code and waits for the page's answer, with a code made for phone on the stand-in. */
    private void tapForCode(int id, String phone) {
        // The count is taken before the tap. The wait needs both a newer toast and a code recorded
        // for this phone, so neither an old toast nor an old code ends it early.
        int toasts = ShadowToast.shownToastCount();
        tap(id);
        waitFor("code for " + phone, () -> ShadowToast.shownToastCount() > toasts && server.lastCode(phone) != null);
    }

    /** An account on the stand-in, logged out again before the app starts. */
    private void account(String phone, String password, String nickname) {
        User user = registerAndLogin(phone, password);
        if (nickname != null) {
            // A one-element array lets the anonymous callback set a flag that the lambda passed to
            // waitFor can read, since captured locals must be effectively final.
            boolean[] done = new boolean[1];
            user.nikename = nickname;
            AccountManager.getInstance().updateNickname(user, new Done<User>() {
                @Override
                public void onTaskFinish() {
                    done[0] = true;
                }
            });
            waitFor("nickname", () -> done[0]);
        }
        // Logging out only after the nickname update has finished means the app launched later
        // starts logged out.
        AccountManager.getInstance().logout();
    }

    private void openLogin() {
        openAccountTab();
        tap(center(R.id.btn_login));
        assertTrue(top() instanceof LoginFragment);
    }

    private void login(String phone, String password) {
        type(R.id.ed_phone, phone);
        type(R.id.ed_password, password);
        tap(R.id.btn_login);
    }

    private void assertLoggedInCenter() {
        // Both conditions must hold together: no pushed page, and the logged-in block shown. The
        // remaining checks run once they do.
        waitFor("logged-in centre", () -> top() == null && center(R.id.ll_hasLogin).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, center(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, center(R.id.ll_points).getVisibility());
        assertTrue(AccountManager.getInstance().getLoginState());
    }

    private String text(View view) {
        // The cast means id must name a TextView or a subclass such as a Button.
        return ((TextView) view).getText().toString();
    }

    @Test
    public void registerRefusesRegisteredPhoneThenMakesAccountAndLogsIn() {
        // This phone is registered first so that the register page can be shown refusing it.
        account("13800000001", "secret1", null);
        openLogin();
        tap(onTop(R.id.actionbar_right));
        assertTrue(top() instanceof RigisterFragment);

        tapRefused(R.id.btn_next); // no code
        type(R.id.ed_phone, "13800000001");
        tapForCode(R.id.btn_code, "13800000001");
        // After a code request the code button is disabled and counts down from 60 seconds.
        assertFalse(onTop(R.id.btn_code).isClickable());
        assertEquals("60秒", text(onTop(R.id.btn_code)));
        type(R.id.ed_code, server.lastCode("13800000001"));
        // Even a valid code is refused for a phone that already has an account, and the page
        // stays.
        tapForToast(R.id.btn_next, "该手机号已注册!");
        assertTrue(top() instanceof RigisterFragment);

        // Advancing the main looper 61 seconds runs past the 60-second countdown, so the button is
        // clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(onTop(R.id.btn_code).isClickable());
        assertFalse(text(onTop(R.id.btn_code)).matches("\\d.*")); // no seconds left shown
        type(R.id.ed_phone, "13800000002");
        tapForCode(R.id.btn_code, "13800000002");
        type(R.id.ed_code, server.lastCode("13800000002"));
        tap(R.id.btn_next);
        waitTop(RigistertwoFragment.class);

        shadowOf(activity).setCurrentFocus(null); // no field has focus
        tapRefused(R.id.btn_register); // empty
        // Passwords of 5 and 17 characters are both refused, so an accepted length lies between
        // them; secret2 has 7 characters.
        type(R.id.ed_register_password, "12345");
        tapRefused(R.id.btn_register);
        type(R.id.ed_register_password, "12345678901234567");
        tapRefused(R.id.btn_register);
        assertFalse(AccountManager.getInstance().getLoginState());
        // The agreement link pushes the agreement page, and back returns to the second register
        // step.
        tap(R.id.ed_item);
        assertTrue(top() instanceof UserArgeenmentFragment);
        activity.onBackPressed();
        idle();

        type(R.id.ed_register_password, "secret2");
        tap(R.id.btn_register);
        assertLoggedInCenter();
        assertEquals("13800000002", AccountManager.getInstance().getUser().username);
        // A new account starts with 10 points and no nickname, so the nickname prompt text shows.
        waitFor("points", () -> "10".equals(text(center(R.id.tv_points_numbers))));
        assertEquals("设置昵称", text(center(R.id.tv_set_nickname)));

        // The next start restores this login, as it does one made on the login page.
        ReflectionHelpers.setStaticField(AccountManager.class, "accountManager", null);
        // Clearing the private static field above makes getInstance build a new manager. The
        // username can then only come from what initialize reads back.
        AccountManager.getInstance().initialize();
        assertEquals("13800000002", AccountManager.getInstance().getUser().username);
    }

    @Test
    public void registerShowsTheServersRefusal() {
        openLogin();
        tap(onTop(R.id.actionbar_right));
        type(R.id.ed_phone, "13800000003");
        tapForCode(R.id.btn_code, "13800000003");
        type(R.id.ed_code, server.lastCode("13800000003"));
        tap(R.id.btn_next);
        waitTop(RigistertwoFragment.class);

        // The phone is registered meanwhile.
        boolean[] registered = new boolean[1];
        // The phone is registered directly with the page's own code, then logged out. The page's
        // register call, sent with the same phone, is then refused by the server.
        AccountManager.getInstance().register("13800000003", "other1", server.lastCode("13800000003"), new Done<User>() {
            @Override
            public void onTaskSucceed(User result) {
                registered[0] = true;
            }
        });
        waitFor("registered", () -> registered[0]);
        AccountManager.getInstance().logout();
        type(R.id.ed_register_password, "secret3");
        // This expected text lacks the trailing mark of the earlier refusal; it is the server's
        // message, which the page shows.
        tapForToast(R.id.btn_register, "该手机号已注册");
        assertTrue(top() instanceof RigistertwoFragment);
        assertFalse(AccountManager.getInstance().getLoginState());
    }

    @Test
    public void loginChecksInputThenShowsNicknamePointsAndLevel() {
        // The account carries a nickname so that the centre can be checked for it after login.
        account("13800000011", "secret1", "小明");
        openLogin();
        tapRefused(R.id.btn_login); // no account
        type(R.id.ed_phone, "13800000011");
        tapRefused(R.id.btn_login); // no password
        type(R.id.ed_password, "12345");
        tapRefused(R.id.btn_login); // too short
        assertFalse(AccountManager.getInstance().getLoginState());
        // The reset means the wrong-password toast must come from this attempt.
        ShadowToast.reset();
        login("13800000011", "wrong12");
        waitToast("密码错误");
        assertTrue(top() instanceof LoginFragment);

        login("13800000011", "secret1");
        assertLoggedInCenter();
        waitFor("nickname", () -> "小明".equals(text(center(R.id.tv_set_nickname))));
        assertEquals("10", text(center(R.id.tv_points_numbers)));
        // A new account shows 10 points and the ordinary member level.
        assertEquals("普通会员", text(center(R.id.tv_memberlevel)));
    }

    @Test
    public void logoutFromSettingsShowsLoggedOutCentreAndSettingsHideAccountRows() {
        registerAndLogin("13800000021", "secret1");
        openAccountTab();
        tap(center(R.id.ll_setback));
        assertEquals(View.VISIBLE, onTop(R.id.btn_change_password).getVisibility());
        waitForRequests();
        tap(R.id.btn_exit);

        assertNull(top());
        assertFalse(AccountManager.getInstance().getLoginState());
        assertEquals(View.VISIBLE, center(R.id.btn_login).getVisibility());
        // Each logged-in-only block of the centre is hidden again.
        for (int id : new int[] {R.id.ll_hasLogin, R.id.ll_myfamily, R.id.ll_points, R.id.ll_memberlevel}) {
            assertEquals(View.GONE, center(id).getVisibility());
        }

        // Reopened while logged out, settings hide both change password and exit.
        tap(center(R.id.ll_setback));
        assertEquals(View.GONE, onTop(R.id.btn_change_password).getVisibility());
        assertEquals(View.GONE, onTop(R.id.btn_exit).getVisibility());
    }

    @Test
    public void logoutBeforeTheProfileArrivesStaysLoggedOut() throws InterruptedException {
        account("13800000022", "secret1", null);
        boolean[] in = new boolean[1];
        // Logout runs inside login's success callback, before the profile request that login
        // starts can answer. The final assertion checks that the late profile does not log the
        // user back in.
        AccountManager.getInstance().login("13800000022", "secret1", new Done<User>() {
            @Override
            public void onTaskSucceed(User result) {
                in[0] = true;
                AccountManager.getInstance().logout(); // before the profile that login asks for arrives
            }
        });
        waitFor("login", () -> in[0]);
        // The sleep gives the profile request time to start, so that waitForRequests has it to
        // wait on.
        Thread.sleep(100); // the profile request gets under way
        waitForRequests();
        assertFalse(AccountManager.getInstance().getLoginState());
    }

    @Test
    public void forgotPasswordSetsNewPasswordThatLogsIn() {
        account("13800000031", "secret1", null);
        openLogin();
        tap(R.id.forget_password);
        assertTrue(top() instanceof ForgetpasswordFragment);
        tapRefused(R.id.forget_btn_code); // no phone
        type(R.id.foget_ed_phone, "13800000031");
        tapForCode(R.id.forget_btn_code, "13800000031");
        tapRefused(R.id.forget_btn_next); // no code
        type(R.id.forget_ed_code, server.lastCode("13800000031"));
        tap(R.id.forget_btn_next);
        waitTop(NewPasswordFragment.class);

        tapRefused(R.id.btn_finish); // empty
        // A 5-character password is refused here as in registration.
        type(R.id.ed_new_password, "12345");
        tapRefused(R.id.btn_finish);
        type(R.id.ed_new_password, "newpass1");
        tap(R.id.btn_finish);
        waitTop(LoginFragment.class);

        // The reset forces the old-password refusal to be a new toast. The old password now fails
        // and the new one logs in.
        ShadowToast.reset();
        login("13800000031", "secret1");
        waitToast("密码错误");
        login("13800000031", "newpass1");
        assertLoggedInCenter();
    }

    @Test
    public void forgotPasswordShowsALostNetworkAtEachStep() {
        account("13800000032", "secret1", null);
        openLogin();
        tap(R.id.forget_password);
        type(R.id.foget_ed_phone, "13800000032");
        tapForCode(R.id.forget_btn_code, "13800000032");
        type(R.id.forget_ed_code, server.lastCode("13800000032"));
        tap(R.id.forget_btn_next);
        waitTop(NewPasswordFragment.class);
        type(R.id.ed_new_password, "newpass1");
        // The final step is tried offline first. Back then returns to the code step, which is
        // tried offline too.
        tapOffline(R.id.btn_finish);

        activity.onBackPressed();
        idle();
        tapOffline(R.id.forget_btn_next);
    }

    @Test
    public void changePasswordRefusesWrongOldPasswordAndDifferentRetype() {
        registerAndLogin("13800000041", "secret1");
        openAccountTab();
        tap(center(R.id.ll_setback));
        tap(R.id.btn_change_password);
        assertTrue(top() instanceof ChangePasswordFragment);

        tapRefused(R.id.btn_new_finish); // no old password
        type(R.id.ed_old_password, "secret1");
        type(R.id.ed_new_password, "newpass1");
        type(R.id.ed_retype, "newpass2");
        tapRefused(R.id.btn_new_finish); // were it sent, the password would change and the last step fail
        // With the retype now matching, only the wrong old password is left, so the server's
        // refusal toast shows and the page stays.
        type(R.id.ed_old_password, "wrong12");
        type(R.id.ed_retype, "newpass1");
        tapForToast(R.id.btn_new_finish, "原密码错误");
        assertTrue(top() instanceof ChangePasswordFragment);

        type(R.id.ed_old_password, "secret1");
        tap(R.id.btn_new_finish);
        waitTop(SetAndHelpFragment.class);
        boolean[] in = new boolean[1];
        // A direct login with newpass1 confirms that the change reached the server.
        AccountManager.getInstance().login("13800000041", "newpass1", new Done<User>() {
            @Override
            public void onTaskSucceed(User user) {
                in[0] = true;
            }
        });
        waitFor("new password logs in", () -> in[0]);
    }

    @Test
    public void vipActivationAsksForCodeThenRefusesIt() {
        registerAndLogin("13800000051", "secret1");
        openAccountTab();
        tap(center(R.id.ll_activatevip));
        assertTrue(top() instanceof ActivationVIPFragment);
        // With the input empty the page shows the prompt toast; any code then gets the error
        // toast.
        tap(R.id.btn_activate);
        assertEquals(activity.getString(R.string.activation_vip_toast), ShadowToast.getTextOfLatestToast());
        type(R.id.et_input, "ABCD1234");
        tap(R.id.btn_activate);
        assertEquals(activity.getString(R.string.activation_vip_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeCheckDialogClosesAndAboutShowsNameAndVersion() {
        openAccountTab();
        tap(center(R.id.ll_setback));
        // performClick without idling leaves the check dialog open so it can be seen. The later
        // idle lets it close.
        onTop(R.id.btn_appUpgrade).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.hasIsNewestVer), ShadowToast.getTextOfLatestToast());
        idle();
        assertFalse(dialog.isShowing());

        tap(R.id.btn_about);
        assertTrue(top() instanceof AboutFragment);
        // The about page shows the app name with V1.0 and the about text.
        assertEquals("号源雷达 V1.0", text(onTop(R.id.tv_ver)));
        assertTrue(texts(top().getView()).contains(activity.getString(R.string.about)));
        // The about page's btn_setback opens the agreement page.
        tap(R.id.btn_setback);
        assertTrue(top() instanceof UserArgeenmentFragment);
    }
}
