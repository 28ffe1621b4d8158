/*
 * Stand-in for the Baidu auto-update SDK, which is not served here: the callback it calls when its
 * check is done.
 */
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {
    void onCheckComplete();
}
