/*
 * Wraps a Context to answer package-manager questions: application and package info, application
 * labels, permission checks and whether a uid owns a package name. Each method calls straight into
 * the PackageManager, the AppOpsManager or the Context, and lookups by package name let
 * NameNotFoundException reach the caller.
 */
package com.google.android.gms.common.c;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.util.k;

public class a_2 {
    private final Context a;

    public a_2(Context context) {
        this.a = context;
    }

    public ApplicationInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public PackageInfo b(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * Checks whether the given package belongs to the given uid.
     */
    @TargetApi(19)
    public final boolean a(int uid, String packageName) {
        // When k.e() returns true, AppOpsManager.checkPackage decides: it throws SecurityException
        // if the package does not belong to the uid, so reaching the return means a match.
        if (k.e()) {
            try {
                ((AppOpsManager) this.a.getSystemService("appops")).checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            // Otherwise the uid's package list is scanned; a null package name or a uid with no
            // packages gives false.
            String[] packagesForUid = this.a.getPackageManager().getPackagesForUid(uid);
            if (packageName != null && packagesForUid != null) {
                for (String uidPackage : packagesForUid) {
                    if (packageName.equals(uidPackage)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the current caller or
     * this process.
     */
    public int a(String permission) {
        return this.a.checkCallingOrSelfPermission(permission);
    }

    public int a(String permission, String packageName) {
        return this.a.getPackageManager().checkPermission(permission, packageName);
    }

    public CharSequence b(String packageName) throws PackageManager.NameNotFoundException {
        return this.a.getPackageManager().getApplicationLabel(this.a.getPackageManager().getApplicationInfo(packageName, 0));
    }
}
