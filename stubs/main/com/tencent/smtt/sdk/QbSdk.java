// Stand-in for the outside web-view SDK (no package registry serves it): its set-up call. There is no
// own engine to load, so the callback hears at once that the core is ready and that the platform
// web view is used (onViewInitFinished(false)).
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean ownEngineLoaded);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback == null) return;
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }
}
