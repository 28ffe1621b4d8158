/*
 * One test that starts the whole app, polls the main looper until the hospital list has rows, then
 * dumps the visible texts and a screenshot.
 */
package com.zennetix.regradar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zennetix.regradar.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: Robolectric creates MainApplication and MainActivity from the
 * manifest; the server setting (-Dregradar.domain) points at the running server stand-in. Waits
 * for the first screen's hospital list, prints the texts shown and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume, so the first screen is built before the loop
        // below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lv_hospitalList)).getRefreshableView();
        long end = System.currentTimeMillis() + 15000;
        // The list's adapter counts header and footer views too, such as the pull-to-refresh
        // header, so rows have arrived only when the count exceeds those.
        while (list.getAdapter() == null
                || list.getAdapter().getCount() <= list.getHeaderViewsCount() + list.getFooterViewsCount()) {
            // This runs whatever the main looper has queued, such as answers posted back from
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                // Gives up after 15 seconds, naming the server address the app was pointed at.
                throw new AssertionError("the hospital list did not load from " + System.getProperty("regradar.domain"));
            }
            // Yields real time so the background request can finish before the next pass.
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        for (String text : AppTestBase.texts(root)) {
            if (!text.isEmpty()) {
                System.out.println(text);
            }
        }
        // The decor view has its size from Robolectric's screen, and the NATIVE graphics mode
        // makes draw render real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream does not create target/,
        // so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/start.png");
    }
}
