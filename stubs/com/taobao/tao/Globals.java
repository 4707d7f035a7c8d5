/*
 * Stand-in for the host app's holder of its Application. It returns the Application that is
 * running this process.
 */
package com.taobao.tao;

import android.app.ActivityThread;
import android.app.Application;

public class Globals {

    public static Application getApplication() {
        return ActivityThread.currentApplication();
    }
}
