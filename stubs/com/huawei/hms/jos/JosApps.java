/*
 * Stand-in for the store SDK (in-app purchases and app update), which no registry here serves.
 * It is a store that is reachable and holds nothing; see README.
 */
package com.huawei.hms.jos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public final class JosApps {
    private JosApps() {
    }

    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient();
    }

    public static class AppUpdateClient {
        /** The store has no newer version: the answer carries no update. */
        public void checkAppUpdate(Context context, CheckUpdateCallBack callBack) {
            new Handler(Looper.getMainLooper()).post(() -> callBack.onUpdateInfo(new Intent()));
        }
    }
}
