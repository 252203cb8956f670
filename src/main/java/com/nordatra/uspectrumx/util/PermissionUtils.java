/*
 * Checks runtime permissions through one shared PermissionChecker held in checker.
 */
package com.nordatra.uspectrumx.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionUtils {
    public static final PermissionChecker checker = new PermissionChecker(null);

    public static final class PermissionChecker {
        private PermissionChecker() {
        }

        /**
         * Returns false at the first permission not granted and true otherwise, including for an
         * empty list. Below API 23, or with a null context, nothing is checked and the result is
         * true.
         */
        public final boolean hasAllPermissions(Context context, String... allPermissionNeeded) {
            Intrinsics.checkParameterIsNotNull(allPermissionNeeded, "allPermissionNeeded");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
                int count = allPermissionNeeded.length;

                for (int i = 0; i < count; ++i) {
                    String permission = allPermissionNeeded[i];
                    int result = ContextCompat.checkSelfPermission(context, permission);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Ignores its argument and delegates to the private constructor; checker is built this
         * way.
         */
        public PermissionChecker(DefaultConstructorMarker marker) {
            this();
        }
    }
}
