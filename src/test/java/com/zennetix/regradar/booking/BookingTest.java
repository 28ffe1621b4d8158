/*
 * Pushes each of the three order forms with the Bundle keys their callers use. Each form is driven
 * through its field checks, the server's answers and the final success dialog. await turns a
 * callback-based manager call into a returned value, and loginWithFamily, dates and doctors fetch
 * from the server the data the forms need. The order list is read back through
 * AccountManager.loadOrders to check that it holds only the new order's code.
 */
package com.zennetix.regradar.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennetix.regradar.AppTestBase;
import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.API;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.controller.NetworkController;
import com.zennetix.regradar.controller.RegistrationManager;
import com.zennetix.regradar.controller.Task;
import com.zennetix.regradar.model.Doctor;
import com.zennetix.regradar.model.Issue;
import com.zennetix.regradar.model.OrderListModel;
import com.zennetix.regradar.model.Patient;
import com.zennetix.regradar.model.RegistrationTime;
import com.zennetix.regradar.model.Section;
import com.zennetix.regradar.model.parse.Parse;
import com.zennetix.regradar.ui.account.PatientListFragment;
import com.zennetix.regradar.ui.registration.GHFillInfoFragment;
import com.zennetix.regradar.ui.registration.QHFillInfoFragment;
import com.zennetix.regradar.ui.registration.RadarFillInfoFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/** The three order forms, pushed with the arguments their callers build. */
public class BookingTest extends AppTestBase {

    private final RegistrationManager registration = RegistrationManager.getInstance();

    @SuppressWarnings("unchecked")
    private static <T> T await(String what, Consumer<Task<T>> call) {
        // A Done is passed whose success stores the result, and the wait ends on a non-null box. A
        // task that fails or succeeds with null leaves the wait unmet. The unchecked cast holds
        // because box only ever receives a T.
        final Object[] box = new Object[1];
        call.accept(new Done<T>() {
            @Override
            public void onTaskSucceed(T result) {
                box[0] = result;
            }
        });
        waitFor(what, () -> box[0] != null);
        return (T) box[0];
    }

    /** Logs in and adds one family member (with the code the stand-in texts to its phone). */
    private Patient loginWithFamily(String phone, String memberPhone) {
        registerAndLogin(phone, "123456");
        AccountManager account = AccountManager.getInstance();
        // Only the texted code is wanted, so the callback is an empty Done and the code is read
        // back through server.lastCode.
        account.getVerificationCodeForAddMember(memberPhone, new Done<String>() { });
        waitFor("member code", () -> server.lastCode(memberPhone) != null);
        Patient p = new Patient();
        p.name = "王小明";
        p.idCard = "110101199001011234";
        p.mobilePhone = memberPhone;
        // addPatient needs the code sent to the member's phone.
        await("add member", (Task<String> t) -> account.addPatient(p, server.lastCode(memberPhone), t));
        // The app is launched after the member exists, so the family list page can load it later.
        launch();
        // The new account has just the one added member, so the first loaded patient is that
        // member.
        return await("members", (Task<List<Patient>> t) -> account.loadPatients(t)).get(0);
    }

    private static Section section() {
        // Hospital 1 and section 101 match the arguments that dates and doctors send, so the forms
        // describe the same section the data came from.
        Section s = new Section();
        s.id = 101;
        s.name = "心内科";
        s.hospital_id = 1;
        s.hospital_name = "北京协和医院";
        return s;
    }

    private Issue dates() {
        return await("dates", (Task<Issue> t) -> registration.loadDates(1, 101, t));
    }

    private List<Doctor> doctors(String date) {
        return await("doctors", (Task<RegistrationManager.DateBean> t) ->
                registration.loadDoctors(1, 101, Collections.singletonList(date), t)).doctors;
    }

    private <F extends Fragment> F push(F fragment, Bundle args) {
        // The arguments are set before the push so that they are in place when the fragment's
        // lifecycle runs.
        fragment.setArguments(args);
        activity.getFragmentController().pushFragment(fragment);
        idle();
        return fragment;
    }

    private void tap(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        idle();
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Picks an item of the latest list dialog (报销 type, time range). */
    private static void pick(int which) {
        // Clicks the item at index which in the latest AlertDialog, then idles so that its handler
        // runs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    /** Picks the first family member from the list page in select mode; the list closes itself. */
    private void pickPatient(Fragment form) {
        tap(form, R.id.tv_patientName);
        // The wait needs both the list page on top and at least one row, since the members load
        // asynchronously.
        waitFor("family list", () -> top() instanceof PatientListFragment
                && ((ListView) top().getView().findViewById(R.id.lv_patients)).getCount() > 0);
        ListView list = (ListView) top().getView().findViewById(R.id.lv_patients);
        // The adapter's view for row 0 is clicked as a user would choose the first member.
        // assertSame then checks that the list popped back to this same form.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertSame(form, top());
    }

    private static Dialog waitForDialogWith(int viewId) {
        // A dialog counts only when it is the latest one, is showing and contains viewId. This
        // tells the code dialog from the success dialog.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private List<String> orderCodes() {
        List<String> codes = new ArrayList<>();
        for (OrderListModel o : await("orders", (Task<List<OrderListModel>> t) -> AccountManager.getInstance().loadOrders(t))) {
            codes.add(o.code);
        }
        return codes;
    }

    @Test
    public void registerWithDoctorCheckCodeAndShare() {
        Patient patient = loginWithFamily("13800005001", "13900005001");
        Doctor doctor = null;
        // Every date is scanned for the first doctor who has places left and whose datid contains
        // guahao.php; the null check keeps the first match.
        for (RegistrationTime time : dates().registrationTimeList) {
            for (Doctor d : doctors(time.time)) {
                if (doctor == null && d.surplus > 0 && d.datid.contains("guahao.php")) doctor = d;
            }
        }
        Bundle args = new Bundle();
        args.putSerializable("section", section());
        args.putSerializable("registrationTime", doctor.date);
        args.putSerializable("doctor", doctor);
        GHFillInfoFragment form = push(new GHFillInfoFragment(), args);

        // Submit checks the fields in order: first the patient, then the 报销 type, then the check
        // code.
        tap(form, R.id.btn_submit);
        assertToast("请选择就诊人！");
        pickPatient(form);
        assertEquals(patient.name, ((TextView) form.getView().findViewById(R.id.tv_patientName)).getText().toString());
        tap(form, R.id.btn_submit);
        assertToast("请选额报销类型!");
        tap(form, R.id.tv_selectBXType);
        pick(0);
        assertTrue(texts(form.getView()).contains("医疗保险"));

        tap(form, R.id.btn_submit);
        // With the patient and 报销 type set, submit opens the check-code dialog and a code is
        // recorded for the patient's phone.
        Dialog codeDialog = waitForDialogWith(R.id.et_checkCode);
        String code = server.lastCode(patient.mobilePhone);
        assertNotNull(code);
        // An empty code gets a local toast, and the dialog stays open.
        codeDialog.findViewById(R.id.btn_ok).performClick();
        assertToast("请输入正确的验证码!");
        assertTrue(codeDialog.isShowing());

        // A wrong code: the dialog closes and the server's refusal stays on the form.
        ((TextView) codeDialog.findViewById(R.id.et_checkCode)).setText("000000".equals(code) ? "111111" : "000000");
        // The code typed above always differs from the real one: 000000, or 111111 when the real
        // code is 000000.
        codeDialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(codeDialog.isShowing());
        TextView failNote = (TextView) form.getView().findViewById(R.id.tv_failNote);
        waitFor("refusal", () -> "验证码错误".equals(failNote.getText().toString()));

        tap(form, R.id.btn_submit);
        // A new submit clears the earlier failure note before asking for a fresh code.
        assertEquals("", failNote.getText().toString());
        codeDialog = waitForDialogWith(R.id.et_checkCode);
        ((TextView) codeDialog.findViewById(R.id.et_checkCode)).setText(server.lastCode(patient.mobilePhone));
        codeDialog.findViewById(R.id.btn_ok).performClick();
        // The correct code completes the order. Its number carries the GH prefix, and the summary
        // starts with patient, hospital, section and doctor.
        Dialog done = waitForDialogWith(R.id.tv_summary);
        String orderCode = text(done, R.id.tv_orderId).replace("订单号:", "");
        assertTrue(orderCode.startsWith("GH"));
        assertTrue(text(done, R.id.tv_summary).startsWith("就诊人:" + patient.name + "，北京协和医院 心内科 " + doctor.doctor_name));

        int surplusBefore = doctor.surplus;
        String name = doctor.doctor_name;
        int surplusAfter = -1;
        // Reloading the doctors for the same date, matched by name, must show one place fewer.
        for (Doctor d : doctors(doctor.date)) {
            if (d.doctor_name.equals(name)) surplusAfter = d.surplus;
        }
        assertEquals(surplusBefore - 1, surplusAfter);

        // Sharing closes the dialog and awards points, and the order list then holds only this
        // order.
        done.findViewById(R.id.btn_share).performClick();
        assertFalse(done.isShowing());
        waitFor("share points", () -> "分享成功，获得5积分".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList(orderCode), orderCodes());
    }

    @Test
    public void grabOrderChecksEachFieldInOrder() {
        Patient patient = loginWithFamily("13800005002", "13900005002");
        // qdate from the dates reply is the date the grab form takes.
        String qdate = dates().qdate;
        Bundle args = new Bundle();
        args.putSerializable("section", section());
        args.putString("date", qdate);
        QHFillInfoFragment form = push(new QHFillInfoFragment(), args);
        assertTrue(texts(form.getView()).containsAll(Arrays.asList("预约抢号", "北京协和医院", "心内科", qdate)));
        TextView min = (TextView) form.getView().findViewById(R.id.tv_startMoneyTime);
        TextView max = (TextView) form.getView().findViewById(R.id.tv_stopMoneyTime);

        tap(form, R.id.btn_submit);
        assertToast("请选择就诊人！");
        pickPatient(form);
        tap(form, R.id.btn_submit);
        // Each submit stops at the first missing field. The fee range needs both ends, so a
        // minimum of 80 alone still fails.
        assertToast("请选择挂号时段!");
        tap(form, R.id.tv_timeRange);
        pick(1);
        tap(form, R.id.btn_submit);
        assertToast("请输入挂号费范围!");
        min.setText("80");
        tap(form, R.id.btn_submit);
        assertToast("请输入挂号费范围!");
        max.setText("50");
        tap(form, R.id.btn_submit);
        assertToast("请选额报销类型!");
        tap(form, R.id.tv_selectBXType);
        // Item 9 of the 报销 list is the one later read back from the order detail as 自费.
        pick(9);

        // The form sends the fees unchecked; the server refuses a minimum above the maximum.
        tap(form, R.id.btn_submit);
        waitFor("refusal", () -> "挂号费的最小金额不能大于最大金额".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(orderCodes().isEmpty());

        // A maximum of 100 makes the 80 to 100 range valid. The card numbers are filled so the
        // order detail can be checked for them.
        max.setText("100");
        ((TextView) form.getView().findViewById(R.id.et_jzk)).setText("JZ0001");
        ((TextView) form.getView().findViewById(R.id.et_ybk)).setText("YB0002");
        tap(form, R.id.btn_submit);
        Dialog done = waitForDialogWith(R.id.tv_orderMode);
        String orderCode = text(done, R.id.tv_orderId).replace("订单号:", "");
        assertTrue(orderCode.startsWith("QH"));
        // The 报销 type and card numbers go with the order.
        HashMap<String, String> query = new HashMap<>();
        query.put("atk", AccountManager.getInstance().getUser().token);
        // The order detail is fetched synchronously with the user's token and the first order's
        // id. Its data object holds the 报销 type and card numbers as sent.
        query.put("id", String.valueOf(await("orders", (Task<List<OrderListModel>> t) -> AccountManager.getInstance().loadOrders(t)).get(0).id));
        JSONObject sent = new Parse(NetworkController.getInstance().syncPost(API.orderDetail(), query)).getData().optJSONObject("data");
        assertEquals(Arrays.asList("自费", "JZ0001", "YB0002"),
                Arrays.asList(sent.optString("baoxiao"), sent.optString("jiuz"), sent.optString("ybkh")));
        assertEquals("预约抢号", text(done, R.id.tv_orderMode));
        assertEquals(patient.name, text(done, R.id.tv_patientName));
        // The order time is shown as year-month-day and hour:minute.
        assertTrue(text(done, R.id.tv_orderTime).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        assertEquals("北京协和医院/心内科", text(done, R.id.tv_hospitalAndSection));
        assertEquals(qdate, text(done, R.id.tv_orderDate));

        // Confirming closes the dialog and pops the form, leaving no pushed page.
        done.findViewById(R.id.btn_ok).performClick();
        idle();
        assertFalse(done.isShowing());
        assertNull(top());
        assertEquals(Collections.singletonList(orderCode), orderCodes());
    }

    @Test
    public void radarPromptsShareOnceJoinsDatesAndChecksInOrder() {
        // No family member is added here; the radar form is submitted without choosing a patient.
        registerAndLogin("13800005003", "123456");
        launch();
        Issue issue = dates();
        Bundle args = new Bundle();
        args.putSerializable("section", section());
        args.putSerializable("registrationTime", issue);

        RadarFillInfoFragment form = push(new RadarFillInfoFragment(), args);
        // The first push shows the share prompt, and accepting it shares and awards 5 points.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("分享app变成VIP会员，即可使用预约挂号功能，快去行动吧！", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("share points", () -> "分享成功，获得5积分".equals(ShadowToast.getTextOfLatestToast()));

        activity.onBackPressed();
        idle();
        form = push(new RadarFillInfoFragment(), args);
        // After back and a fresh push, the latest alert dialog is still the first prompt, so the
        // prompt was not shown again.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // The note opens from the action bar icon and closes on its button.
        View icon = form.getView().findViewById(R.id.actionbar_right_two);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(((ImageView) icon).getDrawable());
        icon.performClick();
        Dialog note = waitForDialogWith(R.id.btn_iNkown);
        note.findViewById(R.id.btn_iNkown).performClick();
        assertFalse(note.isShowing());

        tap(form, R.id.btn_submit);
        assertToast("请选择监控日期!");
        tap(form, R.id.tv_monitorDate);
        Dialog picker = waitForDialogWith(R.id.lv_dateList);
        ListView list = (ListView) picker.findViewById(R.id.lv_dateList);
        assertEquals(issue.registrationTimeList.size(), list.getAdapter().getCount());
        // Rows 0, 2 and 3 are tapped, then row 3 again. The second tap turns row 3 off, leaving
        // dates 0 and 2 joined by a comma.
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        list.getChildAt(3).performClick();
        list.getChildAt(3).performClick();
        picker.findViewById(R.id.btn_ok).performClick();
        assertFalse(picker.isShowing());
        String joined = issue.registrationTimeList.get(0).time + "," + issue.registrationTimeList.get(2).time;
        assertTrue(texts(form.getView()).contains(joined));

        tap(form, R.id.btn_submit);
        assertToast("请选择监控时间段!");
        tap(form, R.id.tv_timeRange);
        pick(2);
        tap(form, R.id.btn_submit);
        // Unlike the grab form, this form checks the minimum and maximum fees separately, each
        // with its own toast.
        assertToast("挂号费的最小金额不能为空!");
        ((TextView) form.getView().findViewById(R.id.tv_startMoneyTime)).setText("0");
        tap(form, R.id.btn_submit);
        assertToast("挂号费的最大金额不能为空!");
        ((TextView) form.getView().findViewById(R.id.tv_stopMoneyTime)).setText("300");
        tap(form, R.id.btn_submit);

        Dialog done = waitForDialogWith(R.id.tv_orderMode);
        String orderCode = text(done, R.id.tv_orderId).replace("订单号:", "");
        assertTrue(orderCode.startsWith("LD"));
        assertEquals("号源雷达", text(done, R.id.tv_orderMode));
        assertEquals("北京协和医院/心内科", text(done, R.id.tv_hospitalAndSection));
        // The order date is the joined dates followed by the chosen time range, 全天 for item 2.
        assertEquals(joined + ",全天", text(done, R.id.tv_orderDate));
        done.findViewById(R.id.btn_ok).performClick();
        idle();
        assertNull(top());
        assertEquals(Collections.singletonList(orderCode), orderCodes());
    }
}
