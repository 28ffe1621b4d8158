/*
 * Stand-in for the Umeng share SDK's WeChat callback activity, which is not served here. WeChat
 * would start the app's wxapi.WXEntryActivity with a share result; here there is no WeChat, so it
 * only closes again.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
