/*
 * Stand-in for the host app's usage-event service (TBS), which this library reports to. It does
 * not send anything: it writes each event it is given to the Android log under the tag "TBS".
 */
package com.taobao.statistic;

import android.util.Log;

import java.util.Arrays;

public class TBS {

    public static final String TAG = "TBS";

    public static class Ext {

        public static void commitEvent(String page, int eventId, Object arg1, Object arg2,
                Object arg3, String... kvs) {
            Log.i(TAG, "page=" + page + " eventId=" + eventId + " arg1=" + arg1 + " arg2=" + arg2
                    + " arg3=" + arg3 + " kvs=" + Arrays.toString(kvs));
        }
    }
}
