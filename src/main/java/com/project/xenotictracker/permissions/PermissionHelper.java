/*
 * Checks each requested permission with ContextCompat; if all are already held, onGranted runs at
 * once and no UI is shown. Otherwise a RequestFragment without a view is added to the activity.
 * From onCreate it launches the system permission dialog, splits the result into granted and
 * denied, reports it and then removes itself. The missing permissions and the callback reach the
 * fragment through package-private fields that are set before the transaction is committed.
 */
package com.project.xenotictracker.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Map;

/** Runtime permissions: asks for the missing ones through a headless fragment and reports the result. */
public class PermissionHelper {

    /** Request options; none are used. */
    public static class Options {
    }

    /**
     * The context must be a FragmentActivity whenever a permission is missing, because it is cast
     * to get the fragment manager.
     */
    public static void request(Context context, String[] permissions, String rationale, Options options, PermissionCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        // Only permissions not yet granted go to the fragment: for three requested permissions of
        // which one is already held, the fragment gets a two-element array.
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        // The add below uses commitAllowingStateLoss, so it also goes through after the activity
        // saved its state, at the cost that the fragment can be lost if that state is restored.
        fragment.callback = callback;
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().add(fragment, "permission_request").commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionCallback callback;
        /**
         * Registered in a field initializer because the Activity Result API requires registration
         * before the fragment reaches the created state; registering later would throw.
         */
        private final ActivityResultLauncher<String[]> launcher =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs once the fragment is added. When the system recreates the fragment through its
            // empty constructor, permissions is null and nothing is launched.
            if (permissions != null) launcher.launch(permissions);
        }

        private void onResult(Map<String, Boolean> results) {
            ArrayList<String> denied = new ArrayList<>();
            // A permission is denied when its result is false or missing from the map. The denied
            // list keeps the order of the requested array.
            for (String permission : permissions)
                if (!Boolean.TRUE.equals(results.get(permission))) denied.add(permission);
            if (callback != null) {
                if (denied.isEmpty()) callback.onGranted();
                else callback.onDenied(getContext(), denied);
            }
            // The fragment removes itself after reporting, so a finished request leaves no
            // fragment tagged permission_request behind.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
