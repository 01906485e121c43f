package com.tordenor.nct127chainmvsong;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the theme a theme attribute names, a context wearing it, and the
 * colours the screens tint their controls with.
 */
public class ThemeAttrs {

    /** The resource a theme attribute refers to, or 0 when the theme does not set it. */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference comes back unresolved and data holds the resource
        // id.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Only the wrapper wears the theme; the base context keeps its own.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour, the foreground of a toolbar wearing it. */
    public static int readColor(Context themed) {
        // 0 when the theme sets no primary text colour.
        return resolveColorAttr(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int readColorOr(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a colour attribute of the theme holds, 0 when it holds none. */
    public static int resolveColorAttr(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A literal colour is in data as ARGB.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A colour resource, such as a selector, gives its default colour. Any other value gives
        // the fallback.
        return value.resourceId != 0 ? context.getColorStateList(value.resourceId).getDefaultColor() : fallback;
    }
}
