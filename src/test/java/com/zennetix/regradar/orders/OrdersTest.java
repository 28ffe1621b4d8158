/*
 * Drives the monitor tab's order list against the test server. makeOrders places one order of each
 * kind through the same manager calls their forms use. The tests then check the logged-out prompt,
 * each row's number, type tag and status, pull-to-refresh reloads and failures, and the detail
 * page each row opens. call turns a callback-style manager method into a blocking one by polling
 * with waitFor. The row helpers map data positions to shown children, skipping the list's header
 * row.
 */
package com.zennetix.regradar.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zennetix.regradar.AppTestBase;
import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.RegistrationManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.Doctor;
import com.zennetix.regradar.model.Order;
import com.zennetix.regradar.model.OrderOK;
import com.zennetix.regradar.model.Patient;
import com.zennetix.regradar.ui.account.LoginFragment;
import com.zennetix.regradar.ui.monitor.OrderDetailFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class OrdersTest extends AppTestBase {

    /**
     * This phone receives the add-member code and is also the added patient's mobile number;
     * server.lastCode looks codes up by it.
     */
    private static final String MEMBER_PHONE = "13900007001";

    /** Runs one server call the way a page does and returns its result once it arrives. */
    @SuppressWarnings("unchecked")
    static <T> T call(Consumer<Task<T>> op) {
        // out[1] is set only on success, so a null result still ends the wait, while out[0]
        // carries the result itself. A call that fails never sets out[1].
        final Object[] out = new Object[2];
        op.accept(new Done<T>() {
            @Override
            public void onTaskSucceed(T result) {
                out[0] = result;
                out[1] = Boolean.TRUE;
            }
        });
        waitFor("server answer", () -> out[1] != null);
        return (T) out[0];
    }

    /** A 挂号, a 预约抢号 and a 号源雷达 order, made through the calls their forms make. */
    private OrderOK[] makeOrders() {
        AccountManager am = AccountManager.getInstance();
        RegistrationManager rm = RegistrationManager.getInstance();
        // The add-member code must be requested first, because addPatient is handed the code the
        // server last sent to this phone.
        call((Task<String> t) -> am.getVerificationCodeForAddMember(MEMBER_PHONE, t));
        Patient p = new Patient();
        p.name = "王芳";
        p.idCard = "110101199003070022";
        p.mobilePhone = MEMBER_PHONE;
        call((Task<String> t) -> am.addPatient(p, server.lastCode(MEMBER_PHONE), t));
        // Index 0 is taken to be the patient just added.
        Patient member = call(am::loadPatients).get(0);

        // Scans day by day from today until some date has a doctor with places left whose datid
        // contains guahao.php. The loop has no upper bound, so it depends on the server data
        // holding such a doctor. If several doctors match on one date, the last one wins.
        Doctor doctor = null;
        for (int i = 0; doctor == null; i++) {
            String date = LocalDate.now().plusDays(i).toString();
            for (Doctor d : call((Task<RegistrationManager.DateBean> t) -> rm.loadDoctors(1, 101, Collections.singletonList(date), t)).doctors) {
                if (d.surplus > 0 && d.datid.contains("guahao.php")) {
                    doctor = d;
                }
            }
        }
        // Copied into an effectively final local so the lambdas below can capture it.
        Doctor d = doctor;
        // The check code requested here is the one server.lastCode returns for phonecode below.
        call((Task<String> t) -> rm.getRegCheckCode(member.memberId, d.datid, d.date, t));
        Order gh = new Order();
        gh.regDate = d.date;
        gh.memberId = member.memberId;
        gh.regTimeRange = d.time_str;
        gh.hospitalId = 1;
        gh.sectionId = 101;
        gh.jzCard = "";
        gh.ybCard = "";
        gh.payType = "自费";
        gh.datid = d.datid;
        gh.doctorName = d.doctor_name;
        gh.phonecode = server.lastCode(MEMBER_PHONE);
        OrderOK ghOk = call(t -> rm.submitGHOrder(gh, t));

        Order qh = new Order();
        qh.hospitalId = 1;
        qh.sectionId = 101;
        // The grab order asks for a morning a week ahead with a fee range of 5 to 50, which the
        // list later shows as the row's fee line.
        qh.regDate = LocalDate.now().plusDays(7).toString();
        qh.regTimeRange = "上午";
        qh.memberId = member.memberId;
        qh.payMinValue = "5";
        qh.payMaxValue = "50";
        OrderOK qhOk = call(t -> rm.submitQHOrder(qh, t));

        // createRadarMonitor takes its dates as one comma-joined string, here tomorrow and the day
        // after.
        String dates = LocalDate.now().plusDays(1) + "," + LocalDate.now().plusDays(2);
        OrderOK radarOk = call(t -> rm.createRadarMonitor(1, 101, dates, "全天", "10", "100", t));
        // Returned in creation order; the list shows orders newest first, so made[2] is data row
        // 0.
        return new OrderOK[] {ghOk, qhOk, radarOk};
    }

    private PullToRefreshListView orderList() {
        return (PullToRefreshListView) activity.findViewById(R.id.lv_orderList);
    }

    private int orderCount() {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) orderList().getRefreshableView().getAdapter();
        // -1 tells a list with no adapter yet apart from one that has loaded zero orders.
        return adapter == null || adapter.getWrappedAdapter() == null ? -1 : adapter.getWrappedAdapter().getCount();
    }

    /** The shown row of data row k (the list's header row comes first). */
    private View row(int k) {
        ListView list = orderList().getRefreshableView();
        // Only visible rows have child views, so the data index is shifted by the header count and
        // the first visible position. With one header and position 0 visible, data row 2 is child
        // 3.
        return list.getChildAt(k + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** Lets a few frames pass, so the list lays out its rows. */
    private static void settle() {
        // Five 20 ms steps of main-looper time, 100 ms in all.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void openMonitorTab() {
        activity.findViewById(R.id.tab_monitor).performClick();
        idle();
    }

    @Test
    public void loggedOutTabPromptsForLoginAndLoginFromItLoadsTheList() {
        registerAndLogin("13900007101", "secret1");
        // Made while still logged in, so logging back in from the prompt has exactly one order to
        // load.
        call((Task<OrderOK> t) -> RegistrationManager.getInstance().createRadarMonitor(1, 101, LocalDate.now().toString(), "上午", "1", "9", t));
        // Logging out before launch makes the tab start in its logged-out state.
        AccountManager.getInstance().logout();
        launch();
        openMonitorTab();
        TextView prompt = (TextView) activity.findViewById(R.id.tv_notLogin);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(View.GONE, orderList().getVisibility());

        prompt.performClick();
        idle();
        assertTrue(top() instanceof LoginFragment);
        View login = top().getView();
        ((EditText) login.findViewById(R.id.ed_phone)).setText("13900007101");
        ((EditText) login.findViewById(R.id.ed_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // The wait covers logging in, the login page closing and the list loading its single
        // order.
        waitFor("orders after login", () -> orderCount() == 1);
        assertNull(top());
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals(View.VISIBLE, orderList().getVisibility());

        // Lets pending requests finish first, so no answer arrives after the logout below.
        waitForRequests();
        AccountManager.getInstance().logout();
        idle();
        // Logout alone, without a relaunch, switches the tab back to the prompt and hides the
        // list.
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(View.GONE, orderList().getVisibility());
    }

    @Test
    public void listShowsEachOrdersNumberTypeAndStatusAndAPullReloads() {
        registerAndLogin("13900007102", "secret1");
        OrderOK[] made = makeOrders();
        launch();
        openMonitorTab();
        waitFor("orders", () -> orderCount() == 3);
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_notLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loadList).getVisibility());
        // newest first: 号源雷达, 预约抢号, 挂号
        String[][] expected = {{made[2].code, "[雷达]", "正在监控"}, {made[1].code, "[抢号]", "等待放号"}, {made[0].code, "[挂号]", "挂号成功"}};
        for (int k = 0; k < 3; k++) {
            List<String> texts = texts(row(k));
            assertEquals("订单号:" + expected[k][0], texts.get(0));
            assertEquals(expected[k][2], texts.get(1));
            assertTrue(texts.get(2), texts.get(2).startsWith(expected[k][1] + "北京协和医院  心内科"));
        }
        // The fifth text of the grab row shows the bounds of 5 and 50 set in makeOrders.
        assertEquals("挂号费5元至50元", texts(row(1)).get(4));
        // The booked status is drawn as styled text, and the colour of its first foreground span
        // is checked.
        Spanned booked = (Spanned) ((TextView) row(2).findViewById(R.id.tv_status)).getText();
        assertEquals(0xff2d9c00, booked.getSpans(0, booked.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        // A fourth order made directly through the manager appears in the list only after the
        // pull.
        call((Task<OrderOK> t) -> RegistrationManager.getInstance().createRadarMonitor(1, 102, LocalDate.now().toString(), "下午", "1", "9", t));
        pull(orderList());
        waitFor("reloaded orders", () -> orderCount() == 4);
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loadList).getVisibility());

        // A pull that fails tells so and lets go of the list, which keeps its orders.
        int toasts = ShadowToast.shownToastCount();
        // The server is cut off only while the pull runs. The wait ends once a new toast has shown
        // and refreshing has stopped.
        offline(() -> {
            pull(orderList());
            waitFor("pull ended", () -> ShadowToast.shownToastCount() > toasts && !orderList().isRefreshing());
        });
        // The failed pull keeps the four orders that were loaded before it.
        assertEquals(4, orderCount());
    }

    @Test
    public void rowOpensItsOrderDetailAndRestartShowsRegistrationTab() {
        registerAndLogin("13900007103", "secret1");
        OrderOK[] made = makeOrders();
        launch();
        openMonitorTab();
        waitFor("orders", () -> orderCount() == 3);
        settle();
        ListView list = orderList().getRefreshableView();

        // the 挂号 order, third data row
        list.performItemClick(row(2), 3, 0);
        idle();
        assertTrue(top() instanceof OrderDetailFragment);
        View page = top().getView();
        waitFor("挂号 detail", () -> ((TextView) page.findViewById(R.id.tv_orderId)).getText().length() > 4);
        assertEquals("订单号:" + made[0].code, ((TextView) page.findViewById(R.id.tv_orderId)).getText().toString());
        assertEquals("挂号", ((TextView) page.findViewById(R.id.tv_orderType)).getText().toString());
        assertEquals("王芳", ((TextView) page.findViewById(R.id.tv_patientName)).getText().toString());
        assertEquals("北京协和医院/心内科", ((TextView) page.findViewById(R.id.tv_hospitalAndSection)).getText().toString());
        assertEquals("挂号成功", ((TextView) page.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("挂号成功", ((TextView) page.findViewById(R.id.actionbar_title)).getText().toString());
        activity.onBackPressed();
        idle();

        // a 预约抢号 order still waiting has no 重新抢号
        list.performItemClick(row(1), 2, 0);
        idle();
        View qhPage = top().getView();
        waitFor("抢号 detail", () -> ((TextView) qhPage.findViewById(R.id.tv_orderId)).getText().length() > 4);
        assertEquals("订单号:" + made[1].code, ((TextView) qhPage.findViewById(R.id.tv_orderId)).getText().toString());
        // The restart button stays hidden for a grab order that is still waiting.
        assertEquals(View.GONE, qhPage.findViewById(R.id.btn_start).getVisibility());
        activity.onBackPressed();
        idle();

        // the 号源雷达 order: the radar detail endpoint is the only one that answers for it
        list.performItemClick(row(0), 1, 0);
        idle();
        View radarPage = top().getView();
        waitFor("雷达 detail", () -> ((TextView) radarPage.findViewById(R.id.tv_orderId)).getText().length() > 4);
        assertEquals("订单号:" + made[2].code, ((TextView) radarPage.findViewById(R.id.tv_orderId)).getText().toString());
        assertEquals("雷达", ((TextView) radarPage.findViewById(R.id.tv_orderType)).getText().toString());
        assertEquals("正在监控", ((TextView) radarPage.findViewById(R.id.tv_status)).getText().toString());

        // On the radar detail, the start button closes the detail and returns to the first tab,
        // whose label takes the action bar colour.
        radarPage.findViewById(R.id.btn_start).performClick();
        idle();
        assertNull(top());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.vp_mainViewPager)).getCurrentItem());
        assertEquals(activity.getResources().getColor(R.color.actionbar_background),
                ((TextView) activity.findViewById(R.id.tv_registration)).getCurrentTextColor());
    }
}
