/*
 * Lets pages be opened over the activity's main layout and closed again with the back key, most
 * recent first.
 */
package com.zennetix.regradar.controller;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zennetix.regradar.R;

/**
 * 页面切换：把页面压到主界面之上，返回键按栈退回
 */
public class FragmentController {

    private final FragmentActivity activity;

    public FragmentController(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentManager fm() {
        return activity.getSupportFragmentManager();
    }

    public void pushFragment(Fragment fragment) {
        // add, not replace, leaves the page below in place under the new one; addToBackStack(null)
        // lets the back key undo just this transaction.
        fm().beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
    }
}
