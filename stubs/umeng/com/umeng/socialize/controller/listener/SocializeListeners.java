/*
 * Stand-in for the Umeng share SDK, which is not served here: the share callback.
 */
package com.umeng.socialize.controller.listener;

public class SocializeListeners {

    public interface SnsPostListener {
        void onStart();

        void onComplete(int eCode);
    }
}
