// Stand-in for the Android support library (com.android.support), which no registry here serves:
// asks the framework for the permission state.
package android.support.v4.content;

import android.content.Context;

public class PermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
