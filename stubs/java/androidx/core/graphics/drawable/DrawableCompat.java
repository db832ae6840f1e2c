// Stand-in for androidx.core.graphics.drawable.DrawableCompat (AndroidX core, served only as
// Android archives that Maven puts on no class path): the one member the app calls, on the
// platform API it wraps.
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public final class DrawableCompat {
    private DrawableCompat() {
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }
}
