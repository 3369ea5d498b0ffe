package com.ixlelix.lagunellakharismaoffline;

import android.content.Context;

/** Titles of the screens listed in R.array.activity_000_classes. */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The title of the screen at index of activity_000_classes; the app's name for any other index. */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Only the Audio485432 screen has its own title; an index out of range or any other class
        // gets the app's label.
        if (index >= 0 && index < classes.length && "Audio485432".equals(classes[index])) {
            return context.getString(R.string.Audio485432_activity_title);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
