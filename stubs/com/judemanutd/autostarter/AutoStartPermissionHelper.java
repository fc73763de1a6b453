// Stands in for com.judemanutd.autostarter.AutoStartPermissionHelper (library "com.judemanutd:autostarter", not served by
// any registry here). Only what RightsFragment uses: Companion.getInstance(), isAutoStartPermissionAvailable, getAutoStartPermission.
package com.judemanutd.autostarter;

import android.content.Context;

/**
 * The library opens a device maker's own autostart settings screen. The device here has no such
 * screen, so no autostart setting is available and nothing is opened.
 */
public final class AutoStartPermissionHelper {

    /** Reached from Java as AutoStartPermissionHelper.Companion, as for the library's Kotlin companion object. */
    public static final Companion Companion = new Companion();

    private static final AutoStartPermissionHelper INSTANCE = new AutoStartPermissionHelper();

    private AutoStartPermissionHelper() {
    }

    /** Whether the device has a maker's autostart screen: none here. */
    public boolean isAutoStartPermissionAvailable(Context context, boolean onlyIfSupported) {
        return false;
    }

    /** Would open the maker's autostart screen; there is none, so nothing opens and false is returned. */
    public boolean getAutoStartPermission(Context context, boolean open, boolean newTask) {
        return false;
    }

    public static final class Companion {

        private Companion() {
        }

        public AutoStartPermissionHelper getInstance() {
            return INSTANCE;
        }
    }
}
