/*
 * Requests Android runtime permissions and calls back a Response when the request round is over.
 * getPermission() asks only for permissions not yet granted and stores the Response under a
 * request code in the static map. The activity must pass its permission result to
 * onRequestPermissionsResult(), which records the permissions as asked in CommonStorage, removes
 * the entry and fires the Response. Once CommonStorage reports them as asked, later calls fire the
 * Response at once without a dialog. The Response carries no grant result, so callers check has()
 * themselves.
 */
package quamelor.utils.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;

import java.util.HashMap;
import java.util.HashSet;

import quamelor.storage.CommonStorage;

public class PermissionHelper {
    /**
     * Pending requests by request code; entries are removed when their result arrives, which frees
     * the code for reuse.
     */
    private final static HashMap<Integer, ResponseWrapper> map = new HashMap<>();

    public static void getPermission(@NonNull Context context, String permission, @NonNull final Response response) {
        getPermission(context, new String[] {permission}, response);
    }


    /**
     * Returns true only if every permission is granted; an empty array gives true.
     */
    public static boolean has(@NonNull Context context, @NonNull String... permissions) {
        boolean has = false;

        for (String permission : permissions) {
            if (checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return has;
            }
        }

        return true;
    }

    public static void getPermission(@NonNull Context context, @NonNull String[] permissions, @NonNull final Response response) {
        Tracer.config().depth(3).print();

        // Permissions already recorded as asked are never requested again, whether or not they
        // were granted.
        if (CommonStorage.isPermissionAsked(permissions)) {
            response.permissionResponse();

        } else {

            // Below Android M permissions are granted at install time, so the response fires
            // without a request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                response.permissionResponse();

            } else {
                Activity activity = null;
                HashSet<String> permissionSet = new HashSet<>();
                // Only the missing permissions go to the dialog, but the wrapper keeps the full
                // array.
                for (String permission : permissions) {
                    if (checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                        permissionSet.add(permission);
                }

                if (permissionSet.size() > 0) {
                    // A non-Activity context cannot show the dialog, so the response fires at
                    // once.
                    if (context instanceof Activity) {
                        activity = (Activity) context;
                    }
                    if (activity == null) {
                        response.permissionResponse();

                    } else {
                        // pick a request code that is not already waiting for a result
                        int requestCode = 42167;
                        // Starts from a fixed code and draws random ones in 0..Integer.MAX_VALUE
                        // until one is not pending.
                        while (map.containsKey(requestCode)) {
                            requestCode = (int) Math.round(Math.random() * Integer.MAX_VALUE);
                        }
                        map.put(requestCode, new ResponseWrapper(response, permissions));
                        activity.requestPermissions(permissionSet.toArray(new String[permissionSet.size()]), requestCode);
                    }
                } else {
                    response.permissionResponse();
                }
            }
        }
    }

    private static int checkSelfPermission(@NonNull Context context, String permission) {
        // An exception leaves -1, the value of PERMISSION_DENIED, so an unchecked permission
        // counts as not granted.
        int permissionCheck = -1;
        try {
            permissionCheck = PermissionChecker.checkSelfPermission(context, permission);
        } catch (Exception ignore) {}

        return permissionCheck;
    }
    
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull final int[] grantResults) {
        // Every permission in the result is recorded as asked; a request code with no map entry
        // only updates storage.
        CommonStorage.addAskedPermissions(permissions);
        Tracer.config().depth(3).print();
        ResponseWrapper responseWrapper = map.remove(requestCode);
        if (responseWrapper != null) {
            responseWrapper.response.permissionResponse();
        }
    }
    
    private static class ResponseWrapper {
        final Response response;
        final String[] permission;

        public ResponseWrapper(Response response, String permission) {
            this.response = response;
            this.permission = new String[] {permission};
        }

        public ResponseWrapper(Response response, String[] permission) {
            this.response = response;
            this.permission = permission;
        }
    }

    @SuppressWarnings("all")
    public interface Response {
        void permissionResponse();
    }


    public static void safeRun(final Activity activity, final Runnable runnable, String... permissions) {
        // If all are granted, the runnable runs at once; otherwise it runs when the Response fires
        // after the request round.
        if (has(activity, permissions)) {
            runnable.run();

        } else {
            getPermission(activity, permissions, new PermissionHelper.Response() {
                @Override
                public void permissionResponse() {
                    runnable.run();
                }
            });
        }
    }
}
