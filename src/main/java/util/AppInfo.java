/*
 * Reads facts about the running app, namely its process name and its manifest meta-data, and
 * answers null where the platform gives nothing.
 */
package util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.util.List;

public class AppInfo {

    /** The name of the current process, or null when it can't be found. */
    public static String getProcessName(Context context) {
        // From Android 9 the platform answers directly; earlier versions search the running
        // processes for this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the activity service, or without a process list, the name stays unknown.
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        // No entry with this pid means the process name is unknown.
        return null;
    }

    /** The application's meta-data from its manifest, or null. */
    public static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Null when the manifest declares no meta-data; a failed lookup also gives null.
            return info.metaData;
        } catch (Exception e) {
            return null;
        }
    }
}
