package com.belmelio.lockscreen;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.belmelio.sdk.core.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Requests the mandatory permissions at runtime on API 23+ and shows an error/retry alert
 * on permission rejection.
 */
public class BaseActivity extends PreferenceActivity {
    /**
     * Restores requestInProgress after recreation, so a rotation while the system prompt is open
     * does not fire a second request.
     */
    private static final String KEY_REQUEST_PERMISSIONS_IN_PROCESS = "requestPermissionsInProcess";

    /**
     * Only results carrying this code are handled. Any other request code is ignored in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 3;

    /**
     * Mandatory permissions that app needs to grant to continue its work normally
     */
    private static final String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * True while a system permission prompt is open. getAndSet lets only one request through until
     * the result arrives.
     */
    private AtomicBoolean requestInProgress = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            requestInProgress.set(
                    savedInstanceState.getBoolean(KEY_REQUEST_PERMISSIONS_IN_PROCESS, false)
            );
        }

        // Runs on every creation. Below API 23 nothing happens, so the overlay and usage-access
        // steps are skipped there too.
        requestMissingPermissions(permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            requestInProgress.set(false);
            boolean permissionsRejected = false;

            // One denial is enough to count as rejected. An empty grantResults counts as no denial
            // and goes on to setup.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    permissionsRejected = true;
                }
            }

            if (permissionsRejected) {
                showPermissionDeniedDialog(AppResources.string.permission_denied_general);
            } else {
                ensureSetupComplete();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_REQUEST_PERMISSIONS_IN_PROCESS, requestInProgress.get());
    }


    /** After running time permission request
     * Make sure the app can be functional otherwise display the resolution option.
     * Follow the order of resolution steps.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void ensureSetupComplete() {
        // Shows at most one dialog per call. Overlay access comes first, and usage access is
        // checked only once overlay is granted.
        if (!hasOverlayPermission()) {
            showOverlayDialog();
        } else if (!hasUsageStatsPermission()) {
            showUsageStatsDialog();
        }
    }

    /** After running time permission request
     * When at least one permission is denied , instead of exiting the application, we should
     * offer an option to retry the request for allowing the specific required permission.
     * @param errorMsgId Message ID for display
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionDeniedDialog(int errorMsgId) {
        new AlertDialog.Builder(this)
                .setTitle(AppResources.string.permission_denied)
                .setMessage(errorMsgId)
                .setPositiveButton(AppResources.string.permission_deny, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // A failed dismiss is ignored so the follow-up step still runs.
                        try { dialog.dismiss(); } catch (Exception ignored) { }
                        boolean callOpenSettings = false;

                        // Scans only the denied entries of the mandatory list.
                        // shouldShowRequestPermissionRationale is false once the system stops
                        // prompting. A single false sends the user to the app details screen
                        // instead of asking again.
                        TRY_OPEN_SETTINGS:
                        for (String permission : permissions) {
                            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED
                                    && !shouldShowRequestPermissionRationale(permission)) {
                                callOpenSettings = true;
                                break TRY_OPEN_SETTINGS;
                            }
                        }
                        // Cleared first so requestUngrantedPermissions is allowed to issue a new
                        // request.
                        requestInProgress.set(false);

                        if (callOpenSettings) {
                            openSettingsScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        } else {
                            requestMissingPermissions(permissions);
                        }
                    }
                })
                .setNegativeButton(AppResources.string.permission_retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try { dialog.dismiss(); } catch (Exception ignored) { }
                        requestInProgress.set(false);

                        requestMissingPermissions(permissions);
                    }
                })
                .show();
    }

    /**
     * Request Ungranted Permission when having run time permission request
     * @param permissions The permissions to request
     */
    private void requestMissingPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestUngrantedPermissions(permissions);
        }
    }

    /**
     * Requests the permissions that are not granted yet, or continues with the
     * resolution steps when all of them are granted.
     * @param permissions The permissions to check
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestUngrantedPermissions(String[] permissions) {
        List<String> ungranted = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                ungranted.add(permission);
            }
        }

        // While a request is open this does nothing. With nothing ungranted it moves on to the
        // overlay and usage-access checks.
        if (ungranted.size() > 0 && !requestInProgress.getAndSet(true)) {
            requestPermissions(ungranted.toArray(new String[ungranted.size()]), REQUEST_PERMISSIONS_CODE);
        } else if (ungranted.size() == 0) {
            ensureSetupComplete();
        }
    }

    /**
     * Open the system settings screen for Lockscreen Activity
     * @param action The different system settings screen
     * @return Whether open the specific settings page successfully
     */
    private boolean openSettingsScreen(String action) {
        // Returns false only when no activity handles the action, so callers can fall back to
        // another screen.
        boolean result;

        try {
            Intent i = new Intent();
            i.setAction(action);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The "package:" URI points the settings screen at this app's own entry.
            i.setData(Uri.parse("package:" + getPackageName()));
            // Opens settings in its own task, drops it from history once left, and keeps it out of
            // recents.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);

            result = true;
        } catch (ActivityNotFoundException e) {
            Logger.warn("lockscreen_sdk", "Android settings activity can't be started (for usage stats)");
            result = false;
        }

        return result;
    }

    /** Resolution step - draw on top of other apps.
     * Checks whether the app may draw on top of other apps.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(this);
    }

    private void showOverlayDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(AppResources.string.draw_overlay_title)
                .setMessage(AppResources.string.draw_overlay_desc)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean opened = openSettingsScreen(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

                        // Falls back to security settings when the overlay screen cannot be
                        // started.
                        if (!opened) {
                            openSettingsScreen(Settings.ACTION_SECURITY_SETTINGS);
                        }
                    }
                });
        dialog.show();
    }

    /** Resolution step - access to usage statistics.
     * Checks whether the app may access usage statistics.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasUsageStatsPermission() {
        boolean result = true;

        AppOpsManager manager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = manager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), getPackageName());
        // Any mode other than allowed or default counts as not granted.
        if (mode != AppOpsManager.MODE_ALLOWED) {
            // With MODE_DEFAULT, access is inferred from a non-empty usage query over the last
            // 10000 ms (ten seconds). A device with no usage recorded in that window reads as not
            // granted.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                UsageStatsManager usm =
                        (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                long now =  System.currentTimeMillis();
                List<UsageStats> stats =
                        usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 10000, now);
                result = stats != null && stats.size() > 0;
            } else {
                result = false;
            }
        }

        return result;
    }

    private void showUsageStatsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(AppResources.string.usage_stats_title)
                .setMessage(AppResources.string.usage_stats_desc)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean opened = openSettingsScreen(Settings.ACTION_USAGE_ACCESS_SETTINGS);

                        if (!opened) {
                            // Falls back to security settings when the usage-access screen cannot
                            // be started.
                            openSettingsScreen(Settings.ACTION_SECURITY_SETTINGS);
                        }
                    }
                });
        dialog.show();
    }
}
