/*
 * Walks the registration tab's hospital list, section list, dates page and doctor list against the
 * test server. The tests check loaded rows, search filtering, taps landing on the tapped entry,
 * and pull-to-refresh. useSeed reloads the server from a JSON file named by a system property, so
 * some tests can swap the default data for SEED. Row text is read by drawing each data row through
 * the list's adapter with any header skipped. Taps use list positions, and position 0 of the
 * hospital list is its header.
 */
package com.zennetix.regradar.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zennetix.regradar.AppTestBase;
import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.RegistrationManager;
import com.zennetix.regradar.ui.account.LoginFragment;
import com.zennetix.regradar.ui.registration.DoctorListFragment;
import com.zennetix.regradar.ui.registration.RegistrationDetailFragment;
import com.zennetix.regradar.ui.registration.SectionListFragment;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Hospitals, sections, the registration detail (dates) and a date's doctors. */
public class BrowseTest extends AppTestBase {

    /**
     * The three hospitals of the default server data, in the order the hospital list shows them.
     */
    private static final String H1 = "北京协和医院", H2 = "北京大学第一医院", H3 = "首都医科大学附属北京儿童医院";

    /** One hospital; section 901 has a free doctor then a full one, 902 only a full one, 903 none. */
    private static final String SEED = "{\"hospitals\":[{\"id\":9,\"name\":\"测试医院\",\"fa_cycle\":2,\"fa_time\":\"10:00\"}],"
            + "\"sections\":[{\"id\":901,\"hospital_id\":9,\"name\":\"甲科\"},{\"id\":902,\"hospital_id\":9,\"name\":\"乙科\"},"
            + "{\"id\":903,\"hospital_id\":9,\"name\":\"丙科\"}],"
            + "\"doctors\":[{\"id\":1,\"hospital_id\":9,\"sections_id\":901,\"doctor_name\":\"甲\",\"fee\":\"10\",\"time_str\":\"上午\",\"total\":3},"
            + "{\"id\":2,\"hospital_id\":9,\"sections_id\":901,\"doctor_name\":\"乙\",\"fee\":\"10\",\"time_str\":\"下午\",\"total\":0},"
            + "{\"id\":3,\"hospital_id\":9,\"sections_id\":902,\"doctor_name\":\"丙\",\"fee\":\"10\",\"time_str\":\"上午\",\"total\":0}]}";

    /**
     * The property only has to be set while reset runs. Clearing it in finally keeps it from
     * reaching later tests, even when reset throws.
     */
    private void useSeed(String json) throws Exception {
        File file = File.createTempFile("seed", ".json");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("regradar.seed", file.getPath());
        try {
            server.reset();
        } finally {
            System.clearProperty("regradar.seed");
        }
    }

    /** The text of each data row, as the list's adapter draws it. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Unwraps a header-wrapped adapter, so only data rows are counted and the header is never
        // drawn as a row.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // The row's texts are joined with spaces and trimmed, so empty texts at either end add
            // no stray spaces.
            out.add(String.join(" ", texts(adapter.getView(i, null, list))).trim());
        }
        return out;
    }

    private static void tap(ListView list, int position) {
        // Only visible rows have child views, so the position is shifted by the first visible one;
        // the position counts a header where the list has one.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        idle();
    }

    /** Lets animation frames and layout passes run, as time passing on a phone does. */
    private static void settle() {
        // One 50 ms step of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private ListView hospitalList() {
        return ((PullToRefreshListView) activity.findViewById(R.id.lv_hospitalList)).getRefreshableView();
    }

    private ListView list(int id) {
        return (ListView) top().getView().findViewById(id);
    }

    private static String title(Fragment page) {
        return ((TextView) page.getView().findViewById(R.id.actionbar_title)).getText().toString();
    }

    private void awaitRows(String what, ListView list, int count) {
        waitFor(what, () -> rows(list).size() == count);
    }

    /** From the hospital tab: taps the hospital, then the section, and waits for the dates. */
    private ListView openDetail(String hospital, String section) {
        ListView hospitals = hospitalList();
        waitFor("hospitals", () -> rows(hospitals).contains(hospital));
        // +1 skips the hospital list's header; the section list below has none, so its index is
        // used as is.
        tap(hospitals, rows(hospitals).indexOf(hospital) + 1);
        waitFor("sections", () -> top() instanceof SectionListFragment && rows(list(R.id.lv_sectionList)).contains(section));
        tap(list(R.id.lv_sectionList), rows(list(R.id.lv_sectionList)).indexOf(section));
        assertTrue(top() instanceof RegistrationDetailFragment);
        assertEquals(section, title(top()));
        ListView dates = list(R.id.lv_dateList);
        // Returns once at least one date row is drawn; statuses can still change after that.
        waitFor("dates", () -> !rows(dates).isEmpty());
        return dates;
    }

    private static String day(int plus) {
        return LocalDate.now().plusDays(plus).toString();
    }

    @Test
    public void hospitalsLoadSearchKeepsMatchesAndTapOpensTheTappedHospital() {
        launch();
        ListView hospitals = hospitalList();
        awaitRows("hospitals", hospitals, 3);
        assertEquals(Arrays.asList(H1, H2, H3), rows(hospitals));
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loadData).getVisibility());

        ((EditText) activity.findViewById(R.id.et_search)).setText("儿童");
        assertEquals(Arrays.asList(H3), rows(hospitals));
        // Tapping the header opens nothing.
        tap(hospitals, 0); // the header row
        assertNull(top());

        // Position 1 is now the search match, not the first hospital of the full list.
        tap(hospitals, 1);
        assertTrue(top() instanceof SectionListFragment);
        assertEquals(H3, title(top()));
        awaitRows("sections", list(R.id.lv_sectionList), 2);
        assertEquals(Arrays.asList("呼吸科", "儿童保健科"), rows(list(R.id.lv_sectionList)));
    }

    @Test
    public void pullingTheListReloadsItAndTapsFollowTheReloadedList() throws Exception {
        launch();
        PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.lv_hospitalList);
        awaitRows("hospitals", hospitalList(), 3);
        ((EditText) activity.findViewById(R.id.et_search)).setText("北京大学");
        // Loading the seed after typing and before pulling means the reload brings back only the
        // seeded hospital.
        useSeed(SEED);
        settle(); // lays the filtered list out, so its first row is seen at the top

        long t = SystemClock.uptimeMillis();
        // A downward drag from y 10 to 640 in 30-pixel steps, far enough that releasing it starts
        // a refresh.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 640; y += 30) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 640, 0));
        // Refreshing starts on release, before any answer has arrived.
        assertTrue(ptr.isRefreshing());
        waitFor("reload", () -> {
            // Settling inside the check gives the list frames to lay out and lets the refresh
            // finish.
            settle();
            return rows(hospitalList()).equals(Arrays.asList("测试医院")) && !ptr.isRefreshing();
        });

        // The reloaded list is shown in full, so row 1 is its first hospital, not a search hit.
        tap(hospitalList(), 1);
        assertEquals("测试医院", title(top()));
    }

    @Test
    public void sectionsLoadFilterAndTapOpensTheTappedSectionsDates() {
        launch();
        ListView hospitals = hospitalList();
        awaitRows("hospitals", hospitals, 3);
        tap(hospitals, 1);
        assertEquals(H1, title(top()));
        ListView sections = list(R.id.lv_sectionList);
        awaitRows("sections", sections, 3);
        assertEquals(Arrays.asList("心内科", "消化内科", "皮肤科"), rows(sections));

        ((EditText) top().getView().findViewById(R.id.et_search_section)).setText("内科");
        assertEquals(Arrays.asList("心内科", "消化内科"), rows(sections));
        tap(sections, 1);
        assertTrue(top() instanceof RegistrationDetailFragment);
        assertEquals("消化内科", title(top()));
    }

    @Test
    public void detailShowsSortedDatesGrabDateReleaseTimeAndEachDatesStatus() {
        launch();
        ListView dates = openDetail(H1, "心内科");
        View page = top().getView();
        // From the first hospital's default data: the grab date is seven days ahead, and it is
        // released today at 08:30.
        assertEquals(day(7), ((TextView) page.findViewById(R.id.tv_qhDate)).getText().toString());
        assertEquals("放号时间:" + day(0) + " 08:30", ((TextView) page.findViewById(R.id.tv_qhTime)).getText().toString());
        List<String> expected = new ArrayList<>();
        // Seven days starting today, each with places left, in date order.
        for (int i = 0; i < 7; i++) {
            expected.add(day(i) + " 有号");
        }
        waitFor("statuses", () -> rows(dates).equals(expected));
        assertEquals(View.GONE, page.findViewById(R.id.pb_loadDate).getVisibility());
    }

    @Test
    public void aFreeDoctorBeforeAFullOneGivesFreeAndOtherwiseTheServersWordShows() throws Exception {
        useSeed(SEED);
        launch();
        ListView dates = openDetail("测试医院", "甲科");
        // The seeded hospital has a two-day cycle, so two dates show. In the first section, a free
        // doctor listed before a full one makes each date free.
        waitFor("free", () -> rows(dates).equals(Arrays.asList(day(0) + " 有号", day(1) + " 有号")));

        activity.onBackPressed();
        idle();
        ListView full = openDetail("测试医院", "乙科");
        // With only a full doctor, the second section shows the full status on both dates.
        waitFor("full", () -> rows(full).equals(Arrays.asList(day(0) + " 约满", day(1) + " 约满")));
    }

    @Test
    public void aDateWithNoDoctorsFailsAndStillEndsItsLoad() throws Exception {
        useSeed(SEED);
        // open rises at start and falls at finish, so zero after the failure shows that finish
        // followed start.
        int[] open = new int[1];
        boolean[] failed = new boolean[1];
        // The third seeded section has no doctors at all.
        RegistrationManager.getInstance().loadDoctors(9, 903, Arrays.asList(day(0)), new Done<RegistrationManager.DateBean>() {
            @Override
            public void onTaskStart() {
                open[0]++;
            }

            @Override
            public void onTaskFaild(int errCode, String summary) {
                failed[0] = true;
            }

            @Override
            public void onTaskFinish() {
                open[0]--;
            }
        });
        waitFor("load ended", () -> failed[0] && open[0] == 0);
    }

    @Test
    public void tappingADateOpensItsDoctorsWhenLoggedInAndTheLoginPageWhenNot() {
        launch();
        ListView dates = openDetail(H1, "心内科");
        // Waits until the second date's status has loaded as free before tapping it.
        waitFor("statuses", () -> rows(dates).get(1).endsWith("有号"));
        tap(dates, 1);
        // While logged out, tapping a date opens the login page instead of the doctor list.
        assertTrue(top() instanceof LoginFragment);
        activity.onBackPressed();
        idle();

        // Logging in directly leaves the dates page in place, so the same row now opens the
        // doctors.
        registerAndLogin("13900000401", "secret401");
        tap(dates, 1);
        assertTrue(top() instanceof DoctorListFragment);
        assertEquals("挂号", title(top()));
        // Every doctor row ends with this same points line.
        String fixed = "积分:挂号0/预约抢号20/监控20";
        assertEquals(Arrays.asList("(上午)张文 剩余号:20 挂号费:￥100 " + fixed, "(下午)李静 剩余号:15 挂号费:￥50 " + fixed),
                rows(list(R.id.lv_doctorList)));
        assertEquals(View.GONE, top().getView().findViewById(R.id.pb_loadData).getVisibility());
    }
}
