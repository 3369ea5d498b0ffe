package com.ixlelix.lagunellakharismaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads attributes and colours from themes. */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The resource id the context's theme gives attr, 0 when none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so the id is the final resource; a literal value such as a
        // colour leaves it 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the style themeId (e.g. a theme overlay) applied on top. */
    public static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copied first so applyStyle leaves the context's own theme unchanged; force true lets the
        // style override values already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        // 0 is transparent when the attribute is not set.
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    public static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        // Must be recycled once read and not used after.
        values.recycle();
        return color;
    }
}
