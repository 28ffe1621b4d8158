/*
 * Callback for reporting a tagged result or a cancellation; FINISH and CANCEL select which one is
 * called.
 */
package com.zennetix.regradar.ui;

public interface ActionListener {

    int FINISH = 1;
    int CANCEL = 2;

    void actionFinish(String tag, Object result);

    void actionCancel(String tag);

}
