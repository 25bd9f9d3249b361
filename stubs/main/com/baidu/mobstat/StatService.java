// Stand-in for the outside usage-statistics SDK (no package registry serves it): it keeps the user's
// consent flag and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    private static boolean authorized;

    public static void setAuthorizedState(Context context, boolean state) {
        authorized = state;
    }

    /** Nothing is traced or sent, with or without consent. */
    public static void autoTrace(Context context) {
    }
}
