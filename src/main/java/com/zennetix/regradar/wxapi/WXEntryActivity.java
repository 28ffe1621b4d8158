/*
 * Empty subclass of Umeng's WXCallbackActivity that inherits all WeChat callback handling.
 */
package com.zennetix.regradar.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
