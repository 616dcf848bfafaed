package com.norbelix.Houceine_Eljassmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours the player controls take from the app's themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme refers to, or 0 when it names none.
     */
    static int resolveAttributeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour a theme draws its controls in.
     */
    static int getControlColor(Context themed) {
        return resolveColor(themed, R.attr.colorControlNormal);
    }

    /**
     * The active colour at the theme's disabled alpha, so a control that is off stays readable
     * but shows as off.
     */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /**
     * The colour a theme attribute holds, or opaque black when it holds none.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }
}
