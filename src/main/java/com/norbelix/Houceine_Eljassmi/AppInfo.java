package com.norbelix.Houceine_Eljassmi;

import android.content.Context;

/**
 * The app's name and accent colour, as the screens show them.
 */
final class AppInfo {

    private AppInfo() {
    }

    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label. The share texts that use it are plain text, so the accent colour the
     * screens pass along leaves it as it is.
     */
    static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
