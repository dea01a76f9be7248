/*
 * Asks for runtime permissions and reports the outcome through an IPermissionsResult.
 * chekPermissions stores the callback and either answers at once or asks the system with
 * REQUEST_CODE. The activity must pass its onRequestPermissionsResult here, and this class reports
 * to the stored callback. The single shared instance holds one pending callback, so a new check
 * replaces the earlier one.
 */
package com.almelia.yidudao.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请
 */
public class PermissionsUtils {

    private static final int REQUEST_CODE = 100;
    private static PermissionsUtils instance;
    private IPermissionsResult permissionsResult;

    public static PermissionsUtils getInstance() {
        if (instance == null) {
            instance = new PermissionsUtils();
        }
        return instance;
    }

    /**
     * 申请尚未授予的权限；都已授予时直接回调passPermissons
     */
    public void chekPermissions(Activity context, String[] permissions, IPermissionsResult result) {
        permissionsResult = result;
        // Below Android M, permissions are granted at install, so the check passes at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result.passPermissons();
            return;
        }
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            result.passPermissons();
        } else {
            // Only the permissions not yet granted are requested.
            context.requestPermissions(denied.toArray(new String[denied.size()]), REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions,
            int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_CODE || permissionsResult == null) {
            return;
        }
        // An empty grantResults, as from an interrupted request, counts as not granted.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            permissionsResult.passPermissons();
        } else {
            permissionsResult.forbitPermissons();
        }
    }

    public interface IPermissionsResult {
        void passPermissons();

        void forbitPermissons();
    }
}
