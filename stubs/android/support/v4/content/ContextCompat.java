// Stands in for the Android Support Library's ContextCompat (not served as a jar): hands on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Always calls startForegroundService, unlike the support library, which calls
        // startService before API 26.
        context.startForegroundService(intent);
    }
}
