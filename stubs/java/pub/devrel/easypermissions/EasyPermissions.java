// Stand-in for easypermissions on the support library (only an AndroidX build is served): checks permissions
// through ContextCompat, asks through ActivityCompat / the support Fragment (after an optional rationale dialog)
// and hands the results to the PermissionCallbacks.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        requestPermissions(host, null, rationale, requestCode, perms);
    }

    public static void requestPermissions(Fragment host, String rationale, int requestCode, String... perms) {
        requestPermissions(host, null, rationale, requestCode, perms);
    }

    public static void requestPermissions(Activity host, String title, String rationale, int requestCode, String... perms) {
        request(host, host, title, rationale, requestCode, perms);
    }

    public static void requestPermissions(Fragment host, String title, String rationale, int requestCode, String... perms) {
        request(host, host.getActivity(), title, rationale, requestCode, perms);
    }

    /** Splits the results into granted and denied and reports each non-empty list to the receivers that listen. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        // Unlike easypermissions, which after these calls also runs each receiver's methods marked
        // @AfterPermissionGranted for this request code when every permission was granted, this
        // stub only calls onPermissionsGranted and onPermissionsDenied.
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }

    /** Already granted: the host hears so at once. A rationale is shown first when the system advises it. */
    private static void request(final Object host, Activity activity, String title, String rationale, final int requestCode, final String[] perms) {
        if (hasPermissions(activity, perms)) {
            onRequestPermissionsResult(requestCode, perms, new int[perms.length], host);
            return;
        }
        if (rationale == null || !shouldShowRationale(host, activity, perms)) {
            ask(host, activity, requestCode, perms);
            return;
        }
        final Activity finalActivity = activity;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ask(host, finalActivity, requestCode, perms);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (host instanceof PermissionCallbacks) {
                            ((PermissionCallbacks) host).onPermissionsDenied(requestCode, Arrays.asList(perms));
                        }
                    }
                })
                .show();
    }

    private static boolean shouldShowRationale(Object host, Activity activity, String[] perms) {
        for (String perm : perms) {
            if (host instanceof Fragment ? ((Fragment) host).shouldShowRequestPermissionRationale(perm)
                    : ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return true;
            }
        }
        return false;
    }

    private static void ask(Object host, Activity activity, int requestCode, String[] perms) {
        if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(perms, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }
}
