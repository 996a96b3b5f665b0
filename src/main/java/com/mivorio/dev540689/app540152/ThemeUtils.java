package com.mivorio.dev540689.app540152;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the theme that the attribute R.attr.toolbar_theme names. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static final class ThemeColors {
        final int primary;
        final int secondary;

        ThemeColors(int primary, int secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }
    }

    /** The resource the theme attribute attr points at, 0 when the theme does not set it. */
    static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour the theme attribute attr holds, 0 when the theme does not set it. */
    static int getColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** colorPrimary and colorControlNormal of the style themeResId laid over context's theme. */
    static ThemeColors getThemeColors(Context context, int themeResId) {
        Context themed = new ContextThemeWrapper(context, themeResId);
        return new ThemeColors(getColorAttr(themed, R.attr.colorPrimary), getColorAttr(themed, R.attr.colorControlNormal));
    }

    static int getPrimaryColor(ThemeColors colors) {
        return colors.primary;
    }

    /** The colour for controls that are off, fallback when the theme has none. */
    static int getSecondaryColor(ThemeColors colors, int fallback) {
        return colors.secondary != 0 ? colors.secondary : fallback;
    }
}
