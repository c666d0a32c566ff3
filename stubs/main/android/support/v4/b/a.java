// Stand-in for the support library's permission helpers (shortened names "b.a" and "a"):
// each call hands on to the platform's own runtime-permission methods.
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;

public final class a {
    private a() {
    }

    /** Checks a permission: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Tells whether the activity should show a rationale before asking again. */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Requests the permissions; the answer comes to onRequestPermissionsResult with requestCode. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
