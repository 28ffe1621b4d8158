package com.zennetix.regradar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.RegistrationManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.ui.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.RegRadarServer;

/**
 * Runs the app as a phone would, against the server stand-in started once in this JVM. Each test
 * starts from a fresh process's state: the app's singletons are cleared, as a new process has
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static RegRadarServer server;
    protected MainActivity activity;

    @Before
    public void startServerAndResetApp() {
        if (server == null) {
            server = RegRadarServer.start(0);
            System.setProperty("regradar.domain", "http://127.0.0.1:" + server.port() + "/");
        }
        server.reset();
        ReflectionHelpers.setStaticField(AccountManager.class, "accountManager", null);
        ReflectionHelpers.setStaticField(RegistrationManager.class, "registrationManager", null);
        ReflectionHelpers.setStaticField(MainApplication.class, "imageLoader", null);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        AccountManager.getInstance().initialize();
    }

    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds, as a person waits for the screen. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The page pushed on top of the pager, or null. */
    protected Fragment top() {
        return activity.getFragmentController().fm().findFragmentById(R.id.container);
    }

    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Makes an account on the stand-in through the app's own register flow and logs it in. */
    protected User registerAndLogin(String phone, String password) {
        final User[] user = new User[1];
        AccountManager.getInstance().getVerificationCode(AccountManager.VerificationCodeType.Register, phone, new Done<String>());
        waitFor("code", () -> server.lastCode(phone) != null);
        AccountManager.getInstance().register(phone, password, server.lastCode(phone), new Done<User>() {
            @Override
            public void onTaskSucceed(User result) {
                user[0] = result;
            }
        });
        waitFor("register", () -> user[0] != null);
        return user[0];
    }

    /** A task that fails the test on failure and ignores the rest. */
    protected static class Done<T> implements Task<T> {
        @Override
        public void onTaskFaild(int errCode, String summary) {
            fail(summary);
        }

        @Override
        public void onTaskFinish() {
        }

        @Override
        public void onTaskStart() {
        }

        @Override
        public void onTaskSucceed(T result) {
        }
    }
}
