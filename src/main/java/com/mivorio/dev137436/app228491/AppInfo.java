package com.mivorio.dev137436.app228491;

import android.content.Context;

/**
 * Facts about the app for its screens.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The app's name. It is the same in every colour theme of this build.
     */
    public static String getName(Context context, int colorTheme) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The app's colour theme: the theme resource it declares.
     */
    public static int getColorTheme(Context context) {
        return context.getApplicationInfo().theme;
    }
}
