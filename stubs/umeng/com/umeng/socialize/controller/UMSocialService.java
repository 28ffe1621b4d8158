/*
 * Stand-in for the Umeng share SDK, which is not served here (sharing is a sign-in service). It
 * keeps what is to be shared, sends nothing anywhere, and reports each share as completed on the
 * main thread so that the app's points flow runs.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {

    /** The code a completed share reports. */
    public static final int SHARE_OK = 200;

    private final String descriptor;
    private String shareContent;
    private UMImage shareMedia;

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public void setShareContent(String content) {
        this.shareContent = content;
    }

    public void setShareMedia(UMImage media) {
        this.shareMedia = media;
    }

    public void openShare(Activity activity, final SnsPostListener listener) {
        System.out.println("Share stand-in (" + descriptor + "): " + shareContent
                + (shareMedia != null ? " [image]" : ""));
        listener.onStart();
        // Unlike Umeng, no share panel opens; success always follows, posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(SHARE_OK);
            }
        });
    }
}
