/*
 * Keeps a list of runtime permissions, each with a string resource explaining it, and on check()
 * either calls the callback at once, because all are granted, or asks the system for the missing
 * ones, first showing one explanation dialog where Android suggests it. For a FragmentActivity the
 * request goes through a headless RequestFragment that holds this Permission until the answer
 * arrives and then calls onResult. onResult checks the grants again instead of reading the result
 * array. For any other Activity the request is made on the activity itself, so its answer goes to
 * the activity's own onRequestPermissionsResult and never reaches onResult.
 */
package cz.solledor.nil.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runtime permissions of callback.getActivity(). check() calls callback.permissionCallback()
 * once every added permission is granted, asking the user first where needed. The answer is
 * received by a small headless fragment, so the activity has nothing to forward.
 */
public class Permission {

    /**
     * request() looks the fragment up by this tag, so repeated checks reuse one headless fragment
     * instead of adding another each time.
     */
    private static final String FRAGMENT_TAG = "cz.solledor.nil.util.Permission";
    /**
     * RequestFragment ignores answers carrying any other request code.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Asked for the activity at each check; when it returns null, check() does nothing at all.
     */
    public final PermissionCallback callback;
    /**
     * Permission → string resource explaining why it is needed.
     */
    public final LinkedHashMap<String, Integer> permissions = new LinkedHashMap<>();
    /**
     * With false a refusal is accepted silently; with true the user is told why the permission
     * is needed.
     */
    public boolean required = true;

    public Permission(PermissionCallback callback) {
        this.callback = callback;
    }

    public Permission(PermissionCallback callback, String permission, int rationaleStringRes) {
        this(callback);
        addPermission(permission, rationaleStringRes);
    }

    /**
     * Adding a permission that is already present replaces its rationale but keeps its first
     * position, since LinkedHashMap keeps insertion order; that order is the order of the request
     * and of the rationale lines.
     */
    public void addPermission(String permission, int rationaleStringRes) {
        permissions.put(permission, rationaleStringRes);
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void check() {
        final Activity activity = callback.getActivity();
        if (activity == null) {
            return;
        }
        final ArrayList<String> missing = getMissing(activity);
        if (missing.isEmpty()) {
            callback.permissionCallback();
            return;
        }

        // One dialog covers all missing permissions, shown if any one of them wants an
        // explanation; |= queries every permission rather than stopping at the first true.
        boolean explain = false;
        for (String permission : missing) {
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (explain) {
            // Cancel only closes the dialog: nothing is requested and the callback is not called.
            new AlertDialog.Builder(activity)
                    .setMessage(getRationale(activity, missing))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            request(activity, missing);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            request(activity, missing);
        }
    }

    public final ArrayList<String> getMissing(Activity activity) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions.keySet()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Joins the rationales of the missing permissions with newlines, skipping text already
     * present. Example: two permissions sharing one string give that line once, not twice. Every
     * entry of missing must be a key of permissions, as getMissing guarantees; otherwise the
     * unboxing in get would throw.
     */
    public final String getRationale(Activity activity, ArrayList<String> missing) {
        StringBuilder text = new StringBuilder();
        for (String permission : missing) {
            String line = activity.getString(permissions.get(permission));
            if (text.indexOf(line) < 0) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(line);
            }
        }
        return text.toString();
    }

    public final void request(Activity activity, ArrayList<String> missing) {
        String[] names = missing.toArray(new String[0]);
        if (!(activity instanceof FragmentActivity)) {
            ActivityCompat.requestPermissions(activity, names, REQUEST_CODE);
            return;
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            // The commit runs now, not later, so the fragment is attached before
            // requestPermissions is called on it; allowing state loss lets this run even after the
            // activity has saved its state.
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        // A reused fragment gets the newest Permission, so an earlier check still waiting for its
        // answer is replaced.
        fragment.permission = this;
        fragment.requestPermissions(names, REQUEST_CODE);
    }

    /**
     * Grants are checked again rather than taken from the result, so the callback runs only when
     * every permission is granted. A refusal shows the rationales as a toast only when required is
     * true.
     */
    public final void onResult(Activity activity) {
        ArrayList<String> missing = getMissing(activity);
        if (missing.isEmpty()) {
            callback.permissionCallback();
        } else if (required) {
            Toast.makeText(activity, getRationale(activity, missing), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Headless fragment that receives the answer to the permission request.
     */
    public static class RequestFragment extends Fragment {
        /**
         * Not kept across a recreation of the activity: an answer arriving afterwards is dropped.
         */
        public Permission permission;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] grantResults) {
            if (requestCode == REQUEST_CODE && permission != null && getActivity() != null) {
                // The field is cleared before onResult, so a repeated delivery does nothing, and a
                // check() started from the callback can store its own Permission without it being
                // wiped afterwards.
                Permission p = permission;
                permission = null;
                p.onResult(getActivity());
            }
        }
    }
}
