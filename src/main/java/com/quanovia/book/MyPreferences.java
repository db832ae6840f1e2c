package com.quanovia.book;

import android.content.Context;
import android.content.SharedPreferences;

// The app's settings: the same "qbr_book" file that MainActivity opens by name. Android keeps one
// SharedPreferences object per file, so every instance hands out the same one.
public class MyPreferences {
    private final SharedPreferences preferences;

    public static MyPreferences getInstance(final Context c) {
        return new MyPreferences(c);
    }

    private MyPreferences(final Context c) {
        preferences = c.getSharedPreferences("qbr_book", Context.MODE_PRIVATE);
    }

    public SharedPreferences get() { return preferences; }
}
