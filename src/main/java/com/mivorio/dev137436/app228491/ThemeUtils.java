package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for the screens' toolbar colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme names, 0 when the theme lacks it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getThemedColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The colour half-way between color and the theme's accent colour.
     */
    public static int getBlendedColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorAccent});
        int accent = a.getColor(0, color);
        a.recycle();
        return ColorUtils.blendARGB(color, accent, 0.5f);
    }
}
