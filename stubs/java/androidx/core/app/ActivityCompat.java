/*
 * Both calls go straight to the framework, without the API-level branch and permission delegate
 * that androidx's ActivityCompat applies.
 */
package androidx.core.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Stand-in for androidx.core's ActivityCompat, which no registry here serves: only the two members
 * that DemoActivity calls, done through the framework's own permission calls.
 */
public class ActivityCompat {
    private ActivityCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
