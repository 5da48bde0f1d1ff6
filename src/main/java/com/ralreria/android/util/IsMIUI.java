/*
 * Tells whether the system property named below holds a value, and returns false whenever it
 * cannot be read.
 */
package com.ralreria.android.util;

import android.text.TextUtils;

/**
 * MIUI sets the system property ro.miui.ui.version.name (e.g. "V12"); other systems leave it empty.
 */
public final class IsMIUI {

    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    public static boolean isMIUI() {
        try {
            // SystemProperties is hidden from the SDK, so it is reached by reflection.
            Class<?> c = Class.forName("android.os.SystemProperties");
            // get is a static method, so the target is null; the "" default is returned when the
            // property is unset, which the isEmpty check below turns into false.
            String name = (String) c.getMethod("get", String.class, String.class).invoke(null,
                    KEY_MIUI_VERSION_NAME, "");
            return !TextUtils.isEmpty(name);
        } catch (Exception e) {
            // Any reflection failure, for example a runtime without the class, is taken as false,
            // not as an error.
            return false;
        }
    }
}
