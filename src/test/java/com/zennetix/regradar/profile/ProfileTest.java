/*
 * Drives the account centre's profile pages against the test server. The tests cover nickname
 * editing, the photo flow from camera or album through crop, upload and refetch, binding a phone
 * and setting a password, adding a family member, the points list, and the image loader's disk
 * cache cap. Each test logs in with its own phone, opens a row of the account tab, and checks the
 * page on top, toasts, server state and AccountManager's user. Replies from the camera, gallery
 * and crop apps are delivered with the activity shadow's receiveResult.
 */
package com.zennetix.regradar.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.zennetix.regradar.MainApplication;
import com.zennetix.regradar.AppTestBase;
import com.zennetix.regradar.R;
import com.zennetix.regradar.controller.AccountManager;
import com.zennetix.regradar.ui.account.AddPatientFragment;
import com.zennetix.regradar.ui.account.BoundPhoneFragment;
import com.zennetix.regradar.ui.account.NicknamFragment;
import com.zennetix.regradar.ui.account.PatientListFragment;
import com.zennetix.regradar.ui.account.PersonalDetailsFragment;
import com.zennetix.regradar.ui.account.WritePasswordFragement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileTest extends AppTestBase {

    /** Logs in, then taps the account tab and the account centre's row rowId. */
    private void open(String phone, int rowId) {
        registerAndLogin(phone, "secret1");
        tapAccountRow(rowId);
    }

    /**
     * launch comes first, so the account tab is built from the user as it stands at that moment;
     * the phone-binding test depends on this after clearing username.
     */
    private void tapAccountRow(int rowId) {
        launch();
        activity.findViewById(R.id.tab_account).performClick();
        idle();
        activity.findViewById(rowId).performClick();
        idle();
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nicknameEditShowsNewNameAndRefusesEmpty() {
        open("13800000001", R.id.ll_hasLogin);
        tap(R.id.nickname);
        assertTrue(top() instanceof NicknamFragment);

        // The empty name is tried first and must be refused.
        type(R.id.ed_nickname, "");
        tapRefused(R.id.actionbar_right);

        type(R.id.ed_nickname, "小明");
        tap(R.id.actionbar_right);
        // Saving returns to the personal details page, and both that page and the stored user show
        // the new name.
        waitFor("back on personal details", () -> top() instanceof PersonalDetailsFragment);
        assertEquals("小明", ((TextView) onTop(R.id.tv_nick)).getText().toString());
        assertEquals("小明", AccountManager.getInstance().getUser().nikename);
    }

    private IntentForResult nextForResult() {
        // Takes the next pending start-for-result from the shadow's queue, so each call sees a
        // newly started intent.
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("an activity started for result", next);
        return next;
    }

    private void clickInPhotoPopup(int id) {
        // The header button opens a popup window, and the option is clicked inside the content
        // view of the latest popup the shadow application recorded.
        tap(R.id.btn_header);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPhotoIsCroppedUploadedAndShownFromServer() {
        open("13800000002", R.id.ll_hasLogin);
        clickInPhotoPopup(R.id.btn_selectFromAlbum);
        IntentForResult pick = nextForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Answering the pick with a content URI must make the page ask to crop that same URI and
        // return the crop as data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = nextForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertTrue(crop.intent.getBooleanExtra("return-data", false));

        // A solid red 150 by 150 crop. The photo shown afterwards must be a different bitmap,
        // fetched back from the uploaded URL, yet still clearly red.
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        ImageView photo = (ImageView) onTop(R.id.iv_userPhoto);
        // A bitmap that is not the crop object itself shows the view was filled from the server
        // rather than straight from the crop result.
        waitFor("photo fetched back", () -> shownBitmap(photo) != null && shownBitmap(photo) != cropped);

        String url = AccountManager.getInstance().getUser().headimg;
        // The stored head image URL must point into the test server's upload folder.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/upload/"));
        int pixel = shownBitmap(photo).getPixel(10, 10);
        // Checked by range rather than exact value: red above 200, green and blue below 60.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    private static Bitmap shownBitmap(ImageView view) {
        Drawable d = view.getDrawable();
        // Null when there is no drawable or it is not a bitmap drawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void cameraPhotoGoesToCropOnlyWhenTakenAndCancelledPicksStop() throws Exception {
        open("13800000003", R.id.ll_hasLogin);
        clickInPhotoPopup(R.id.btn_takePhoto);
        IntentForResult camera = nextForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File file = new File(Environment.getExternalStorageDirectory(), "guahao_photo.jpg");
        // The camera is told to write to a fixed file on external storage, and the crop step later
        // reads that same file.
        assertEquals(Uri.fromFile(file), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // A cancelled camera starts nothing further.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A small file is written, so the file exists when the successful camera result arrives.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = nextForResult();
        assertEquals(Uri.fromFile(file), crop.intent.getData());
        // A crop that hands back no picture leaves the photo as it was.
        Drawable shown = ((ImageView) onTop(R.id.iv_userPhoto)).getDrawable();
        // The cancelled crop carries an extra but no data bitmap, and the shown drawable must stay
        // the very same object.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, new Intent().putExtra("aspectX", 1));
        assertSame(shown, ((ImageView) onTop(R.id.iv_userPhoto)).getDrawable());

        clickInPhotoPopup(R.id.btn_selectFromAlbum);
        // Cancelling the album pick likewise starts no crop.
        shadowOf(activity).receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void bindPhoneSendsCodeThenWritePasswordRegistersThatPhone() {
        registerAndLogin("13800000004", "secret1");
        // With username cleared, the page is built as for an account with no phone, which shows
        // the bind link.
        AccountManager.getInstance().getUser().username = null; // an account with no phone bound
        tapAccountRow(R.id.iv_userPhoto);
        assertEquals(View.VISIBLE, onTop(R.id.tv_bindPhone).getVisibility());
        tap(R.id.tv_bindPhone);
        assertTrue(top() instanceof BoundPhoneFragment);

        // The code button is tried with an empty phone field first and must be refused.
        tapRefused(R.id.btn_bound_code); // no phone
        String phone = "13900000004";
        type(R.id.ed__bound_phone, phone);
        tap(R.id.btn_bound_code);
        // The code is read from the server's record for the new phone.
        waitFor("code sent", () -> server.lastCode(phone) != null);

        tapRefused(R.id.btn_bound_next); // no code
        type(R.id.ed_bound_code, server.lastCode(phone));
        tap(R.id.btn_bound_next);
        assertTrue(top() instanceof WritePasswordFragement);

        type(R.id.ed_write_password, "12345");
        // A five-character password is refused, while the seven-character one below is accepted.
        tapRefused(R.id.btn_write_finish); // too short
        type(R.id.ed_write_password, "secret2");
        tap(R.id.btn_write_finish);
        waitFor("registered", () -> top() instanceof BoundPhoneFragment);
        // After registering, the app returns to the bind page, and the user now carries the new
        // phone as username.
        assertToast("注册成功!");
        assertEquals(phone, AccountManager.getInstance().getUser().username);
    }

    @Test
    public void familyMemberAddedAppearsInListAndEachEmptyFieldIsRefused() {
        open("13800000005", R.id.ll_myfamily);
        // A new account has no family members, so the empty view shows and the list is hidden.
        waitFor("empty view", () -> onTop(R.id.layout_noData).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, onTop(R.id.lv_patients).getVisibility());

        tap(R.id.actionbar_right);
        assertTrue(top() instanceof AddPatientFragment);
        // Each row holds a field id as text, its value, and the toast expected while that field is
        // still empty; the phone row has no toast to check.
        String[][] fields = {{"" + R.id.et_name, "张三", "姓名不能为空!"},
                {"" + R.id.et_idCardNumber, "11010519491231002X", "身份证号不能为空!"},
                {"" + R.id.et_mobilePhone, "13900000005", null}};
        // Each pass taps add while the current field is still empty, checks the refusal, then
        // fills that field, so the fields are checked in order.
        for (String[] f : fields) {
            tapRefused(R.id.btn_add);
            if (f[2] != null) {
                assertToast(f[2]);
            }
            type(Integer.parseInt(f[0]), f[1]);
        }
        tap(R.id.btn_add);
        // With every field filled except the code, the refusal names the missing code.
        assertToast("验证码不能为空!");
        tap(R.id.btn_getCheckCode);
        // A button label ending in s marks the countdown that starts once a code has been sent.
        waitFor("code countdown", () -> ((TextView) onTop(R.id.btn_getCheckCode)).getText().toString().endsWith("s"));
        type(R.id.et_checkCode, server.lastCode("13900000005"));
        tap(R.id.btn_add);

        // Adding returns to the patient list, which must reload and show the list in place of the
        // empty view.
        waitFor("list reloaded", () -> top() instanceof PatientListFragment && onTop(R.id.lv_patients).getVisibility() == View.VISIBLE);
        assertToast("添加成功!");
        assertEquals(View.GONE, onTop(R.id.layout_noData).getVisibility());
        ListView list = (ListView) onTop(R.id.lv_patients);
        assertEquals(1, list.getAdapter().getCount());
        // getView with no view to reuse builds a new row for position 0, and its texts are
        // compared in order.
        List<String> row = texts(list.getAdapter().getView(0, null, list));
        assertEquals(List.of("张三", "11010519491231002X", "13900000005"), row);
    }

    @Test
    public void pointsListShowsRegisterEntry() {
        open("13800000006", R.id.ll_points);
        ListView list = ((PullToRefreshListView) onTop(R.id.plv_points)).getRefreshableView();
        // More than one item, because position 0 of the header-wrapped adapter is the header and
        // index 1 is the first entry.
        waitFor("points", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals(View.GONE, onTop(R.id.pb_loadpoints).getVisibility());
        List<String> row = texts(list.getAdapter().getView(1, null, list));
        // The entry's date text starts with today's date in yyyy-MM-dd form.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        assertEquals(3, row.size());
        assertTrue(row.toString(), row.contains("注册获得积分") && row.contains("+10"));
        assertTrue(row.toString(), row.stream().anyMatch(t -> t.startsWith(today)));

        // A pull reloads the list, with a share made meanwhile.
        boolean[] shared = new boolean[1];
        // Sharing adds a second points entry on the server, which the list shows only after a
        // pull.
        AccountManager.getInstance().shareFirstOrder(new Done<String>() {
            @Override
            public void onTaskSucceed(String result) {
                shared[0] = true;
            }
        });
        waitFor("share", () -> shared[0]);
        PullToRefreshListView points = (PullToRefreshListView) onTop(R.id.plv_points);
        pull(points);
        // The wrapped adapter's count leaves out the header, so 2 means the register and share
        // entries.
        waitFor("reloaded points", () -> !points.isRefreshing()
                && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
    }

    @Test
    public void imageDiskCacheKeepsToFiftyMegabytes() throws Exception {
        DiskCache cache = MainApplication.getImageLoader().getDiskCache();
        // Fifty-one 1 MB images are saved, one more than fits in 50 MB.
        byte[] image = new byte[1024 * 1024];
        for (int i = 0; i <= 50; i++) {
            cache.save("http://127.0.0.1/upload/" + i + ".jpeg", new ByteArrayInputStream(image), null);
        }
        // Counts only files whose names do not start with journal, so the cache's own bookkeeping
        // is left out. The check is polled because files may be dropped only after the saves.
        waitFor("images over 50 MB dropped", () -> {
            long size = 0;
            for (File f : cache.getDirectory().listFiles()) {
                size += f.getName().startsWith("journal") ? 0 : f.length();
            }
            return size <= 50 * 1024 * 1024;
        });
    }
}
