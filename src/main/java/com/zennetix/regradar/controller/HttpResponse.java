/*
 * Callback base for HTTP requests; only onSuccess must be overridden, and onFailure prints by
 * default.
 */
package com.zennetix.regradar.controller;

/**
 * Http请求的回调
 * 
 */
public abstract class HttpResponse {

    public void onStart() {
    }

    public void onFailure(String content){
        System.out.println(content);
    }

    public abstract void onSuccess(String content);

    public void onFinish() {}
}
