/*
 * Stand-in for app.security.PackageUtils, an outside library that no registry serves: only the
 * members the app calls, doing the work through the platform APIs.
 */
package app.security;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public final class PackageUtils {

    private PackageUtils() {
    }

    public static PackageInfo fetchPackageInfo(PackageManager packageManager, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }

    public static long getFileSize(File file) {
        return file.length();
    }
}
