package com.pelrelio.sounds.watercock;

import android.content.Context;

final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the activity at that index of activity_000_classes, or "" when out of range.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0 && index < titles.length) ? titles[index] : "";
    }
}
