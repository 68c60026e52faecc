// Stand-in for com.gun0912.tedpermission.TedPermission (TedPermission 2.x builder API, not served here).
// check() looks at the real runtime permissions (ContextCompat.checkSelfPermission): when all are granted the
// listener hears onPermissionGranted() at once; otherwise TedPermissionActivity (which must be declared in the
// manifest) asks for the missing ones and reports to the listener. A null listener is allowed: then nobody is
// told (the request still happens).
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {
    private TedPermission() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    static ArrayList<String> deniedPermissions(Context context, String[] permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public static class Builder {
        private final Context mContext;
        private PermissionListener mListener;
        private CharSequence mDeniedMessage;
        private String[] mPermissions = new String[0];

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setDeniedMessage(CharSequence deniedMessage) {
            mDeniedMessage = deniedMessage;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            mPermissions = permissions;
            return this;
        }

        public void check() {
            if (deniedPermissions(mContext, mPermissions).isEmpty()) {
                if (mListener != null) {
                    mListener.onPermissionGranted();
                }
                return;
            }
            TedPermissionActivity.start(mContext, mPermissions, mDeniedMessage, mListener);
        }
    }
}
