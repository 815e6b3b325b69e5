package cyvitia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

/**
 * Suppresses the lint warning for restricted appcompat API used in getDrawable.
 */
@SuppressLint("RestrictedAPI")
public final class TintResources {
    /**
     * Returns the ColorStateList for the given resource id.
     */
    public static ColorStateList getColorStateList(Context context, int id) {
        // Delegates to ContextCompat so the lookup works the same across API levels.
        return ContextCompat.getColorStateList(
                context, id);
    }

    /**
     * Returns the Drawable for the given resource id.
     */
    public static Drawable getDrawable(Context context,
                                                      int id) {

        return ResourceManagerInternal.get()
                .getDrawable(context, id);
    }
}
