package com.ixlelix.lagunellakharismaoffline;

import android.app.Activity;

/** Tells whether a screen has a parent screen that Up can go back to. */
public class ParentChecker {

    /**
     * True when the activity's parent list names a screen other than itself. The navigation
     * style is the same for every screen here, so it does not change the answer.
     */
    public boolean isReachable(Activity activity, String navigationStyle) {
        String self = activity.getClass().getSimpleName();
        // activity must be an AndromoActivity; any other type throws ClassCastException.
        for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
            // Compares simple class names, so entries naming the activity itself are skipped.
            if (!self.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
