/*
 * Stand-in for the Umeng share SDK, which is not served here. Hands out the share service; see
 * UMSocialService.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService(descriptor);
    }
}
