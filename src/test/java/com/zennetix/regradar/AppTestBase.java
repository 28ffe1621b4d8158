package com.zennetix.regradar;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.NetworkController;
import com.zennetix.regradar.controller.RegistrationManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.User;
import com.zennetix.regradar.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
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
            // Port 0 lets the system pick a free port. The domain is set before any app code reads
            // it.
            server = RegRadarServer.start(0);
            System.setProperty("regradar.domain", "http://127.0.0.1:" + server.port() + "/");
        }
        // Each test starts with empty server state.
        server.reset();
        // These names must match the static fields, or setStaticField fails.
        ReflectionHelpers.setStaticField(AccountManager.class, "accountManager", null);
        ReflectionHelpers.setStaticField(RegistrationManager.class, "registrationManager", null);
        ReflectionHelpers.setStaticField(MainApplication.class, "imageLoader", null);
        // ImageLoader keeps its configuration across tests, and destroy lets the app initialize it
        // again.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        AccountManager.getInstance().initialize();
    }

    /** Answers still under way would otherwise land in the next test. */
    @After
    public void finishRequests() {
        waitForRequests();
    }

    protected MainActivity launch() {
        // setup runs create through resume; idle then runs the work posted while starting.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds, as a person waits for the screen. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Waits at most 10 seconds.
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
                // The sleep gives background threads time to post their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until no request of the app is under way and every answer has been handled. */
    protected static void waitForRequests() {
        // Reads the private executor; a cached pool is a ThreadPoolExecutor. The looper must also
        // be idle, so that answers posted by finished requests have been handled.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(NetworkController.getInstance(), "executor");
        waitFor("requests", () -> pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Runs what (which waits for its failure) with the server stand-in stopped, as when the
     * network is lost; then serves again on the same port, with fresh state.
     */
    protected static void offline(Runnable what) {
        // Reusing the same port keeps the domain property valid.
        int port = server.port();
        server.stop();
        try {
            what.run();
            waitForRequests();
        } finally {
            // Restarted in finally, so later tests have a server even when what fails.
            server = RegRadarServer.start(port);
        }
    }

    /** Taps while offline: the page shows the failure in a toast and stays. */
    protected void tapOffline(int id) {
        // Compared by identity, so a new page of the same class counts as a change.
        Object page = top();
        int toasts = ShadowToast.shownToastCount();
        offline(() -> {
            tap(id);
            waitFor("a failure toast", () -> ShadowToast.shownToastCount() > toasts);
        });
        assertSame(page, top());
    }

    /** A finger drags the list down from its top and lets go. */
    protected static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        // Goes down at y 10, moves in 30 px steps to 600, and lets go at 700 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        idle();
    }

    /** The page pushed on top of the pager, or null. */
    protected Fragment top() {
        // Gives the most recently added fragment in the container that pushFragment uses.
        return activity.getFragmentController().fm().findFragmentById(R.id.container);
    }

    /** A view of the page pushed on top. */
    protected View onTop(int id) {
        // Throws when nothing has been pushed.
        return top().getView().findViewById(id);
    }

    protected static void tap(View view) {
        // Calls the click listener directly, without touch handling.
        view.performClick();
        idle();
    }

    protected void tap(int id) {
        tap(onTop(id));
    }

    /** Taps into a field of the top page (it takes focus, as on a phone) and types. */
    protected void type(int id, String text) {
        EditText field = (EditText) onTop(id);
        field.requestFocus();
        // Robolectric keeps the activity's focus apart from the views': typing focuses the field.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** Taps a button whose own check refuses: a toast at once (no server round trip), and the page stays. */
    protected void tapRefused(int id) {
        Object page = top();
        int toasts = ShadowToast.shownToastCount();
        tap(id);
        assertTrue("a refusal toast", ShadowToast.shownToastCount() > toasts);
        assertSame(page, top());
    }

    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Only visibility of the view itself is checked, so a visible text inside a GONE group is
        // still collected.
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
        // An array, so the callback can hand out the result.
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
