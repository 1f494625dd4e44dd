/*
 * Checks that a staged APK may replace the installed app. `same` returns true only when the
 * archive can be parsed, names this package, carries exactly the target version code, and has a
 * signer set equal to the installed app's. `signers` reads both sides the same way for the running
 * platform level.
 */
package hu.branolio.mobile;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** Compares a staged APK's package, version and signers with the installed app. */
final class R2ApkCertificate202 {
    private R2ApkCertificate202() {}

    /**
     * Below API 28 the legacy signatures field is read; from 28 on, signingInfo's APK-content
     * signers. Each is filled only when requested with the matching flag chosen in same.
     */
    private static Signature[] signers(PackageInfo info) {
        if (info == null) return null;
        if (Build.VERSION.SDK_INT < 28) return info.signatures;
        return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
    }

    /** True only for this package at exactly versionCode target, signed by the installed certificates. */
    static boolean same(Activity activity, File file, int target) throws Exception {
        PackageManager manager = activity.getPackageManager();
        // The flag must agree with the field signers reads, otherwise both signer arrays come back
        // null and same refuses.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getPath(), flags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
            || (Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode) != target) return false;
        Signature[] staged = signers(archive);
        Signature[] installed = signers(manager.getPackageInfo(activity.getPackageName(), flags));
        // Compared as sets, so order and repeats do not matter; an empty staged array is refused
        // because two empty sets would otherwise be equal.
        return staged != null && installed != null && staged.length > 0
            && new HashSet<>(Arrays.asList(staged)).equals(new HashSet<>(Arrays.asList(installed)));
    }
}
