/*
 * Static helpers over PackageManager and APK archives. They check whether an archive parses, read
 * icons, labels and source paths of archives or installed packages, and derive a signature string
 * from an APK's certificates. Most lookups swallow exceptions and return null or false instead of
 * throwing. getSignatures opens the APK as a jar and has loadCertificates read AndroidManifest.xml
 * fully so its certificates become available. It then concatenates the MD5 hex of each
 * certificate's encoding.
 */
package com.ralreria.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.liqucn.util.LQLog;
import android.liqucn.util.codec.MD5;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ApkUtil {

    public static final int INSTALL_EXTERNAL = 1;

    public static final int INSTALL_INTERNAL = 0;

    /**
     * Install-location preference values, a separate set from INSTALL_EXTERNAL and
     * INSTALL_INTERNAL. The numbers overlap across the two sets: 1 means external in one and
     * internal-preferred in the other.
     */
    public static final int INSTALL_PREF_AUTO = 0;

    public static final int INSTALL_PREF_INT = 1;

    public static final int INSTALL_PREF_EXT = 2;

    /**
     * True only when the package manager can parse the archive at that path; flags 0 asks for no
     * extra data.
     */
    public static boolean isApkFileAvailable(Context context, String apkfile) {
        final PackageManager pm = context.getPackageManager();
        final PackageInfo info = pm.getPackageArchiveInfo(apkfile, 0);
        return info != null;
    }

    public static Drawable getApkFileIcon(Context context, String apkfile) {
        final PackageManager pm = context.getPackageManager();
        Drawable icon = null;
        try {
            PackageInfo info = pm.getPackageArchiveInfo(apkfile,
                    PackageManager.GET_META_DATA);
            if (info != null) {
                final ApplicationInfo ai = info.applicationInfo;
                // getApplicationIcon loads resources from these paths, so both are pointed at the
                // archive before the icon is requested.
                ai.sourceDir = apkfile;
                ai.publicSourceDir = apkfile;
                icon = pm.getApplicationIcon(ai);
            }
        } catch (Exception e) {
        }
        return icon;
    }

    public static Drawable getInstalledAppIcon(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        Drawable icon = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // Any failure, including an unknown package name, is swallowed and leaves null.
            icon = info.applicationInfo.loadIcon(pm);
        } catch (Exception e) {
        }
        return icon;
    }

    public static String getInstalledAppName(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        String name = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            name = pm.getApplicationLabel(info.applicationInfo).toString();
        } catch (Exception e) {
        }
        return name;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pkManager = context.getPackageManager();
        // Only NameNotFoundException is caught here; other exceptions propagate, unlike the other
        // lookups in this class.
        try {
            PackageInfo pkInfo = pkManager.getPackageInfo(packageName, 0);
            if (pkInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        // Tests the FLAG_SYSTEM bit alone; other flags set alongside it do not change the result.
        return ((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
    }

    private static final String ANDROID_MANIFEST_FILENAME = "AndroidManifest.xml";

    public static String getInstalledAppFilePath(Context context,
            String packageName) {
        final PackageManager pm = context.getPackageManager();
        String filePath = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            filePath = info.applicationInfo.sourceDir;
        } catch (Exception e) {
        }
        return filePath;
    }

    public static String getSignatures(String packageFilePath)
            throws CertificateEncodingException {
        String signatures = null;
        // 8 KB buffer reused while reading the manifest entry; the bytes read into it are
        // discarded.
        final byte[] readBuffer = new byte[8192];
        try {
            JarFile jarFile = new JarFile(packageFilePath);
            JarEntry jarEntry = jarFile.getJarEntry(ANDROID_MANIFEST_FILENAME);
            Certificate[] certs = loadCertificates(jarFile, jarEntry,
                    readBuffer);
            if (certs == null) {
                LQLog.logW("File " + packageFilePath
                        + " has no certificates at entry "
                        + jarEntry.getName() + "; ignoring!");
                jarFile.close();
            } else {
                Log.i("liqu_market", "File " + packageFilePath + ": entry="
                        + jarEntry + " certs=" + (certs != null ? certs.length : 0));
                    if (certs != null) {
                    StringBuffer temp = new StringBuffer();
                    // One MD5 hex value per certificate, appended in array order with no
                    // separator.
                    for (int j=0; j < certs.length; j++) {
                        LQLog.logD(
                                "Public key: "
                                        + certs[j].getPublicKey()
                                                .getEncoded()
                                        + " "
                                        + certs[j].getPublicKey());
                        temp.append(MD5.md5Hex(certs[j].getEncoded()));
                    }
                    signatures = temp.toString();
                }
                jarFile.close();
            }
        } catch (IOException e) {
            Log.w("liqu_market", "Exception reading " + packageFilePath, e);
        }
        return signatures;
    }

    /**
     * Utility method to load the {@link Certificate}'s associated with a
     * particular {@link JarFile} and {@link JarEntry}.
     * 
     * @param jarFile the jar file containing the entry.
     * @param je the jar entry for which certificates should be loaded.
     */
    private static Certificate[] loadCertificates(JarFile jarFile, JarEntry je,
            byte[] readBuffer) {
        Certificate[] certs = null;
        try {
            // The entry must be read to its end: JarEntry.getCertificates returns certificates
            // only after the entry's data has been fully read and verified.
            InputStream is = new BufferedInputStream(jarFile.getInputStream(je));
            while (is.read(readBuffer, 0, readBuffer.length) != -1) {
            }
            is.close();
            if (je != null)
                certs = je.getCertificates();
        } catch (IOException e) {
            Log.w("liqu_market", "Exception reading " + je.getName() + " in "
                    + jarFile.getName(), e);
        } catch (RuntimeException e) {
            Log.w("liqu_market", "Exception reading " + je.getName() + " in "
                    + jarFile.getName(), e);
        }
        return certs;
    }


}
