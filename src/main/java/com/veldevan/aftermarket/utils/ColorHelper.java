/*
 * Recolours drawable and bitmap resources at run time. Both static methods resolve tint through
 * ContextCompat, so tint is a colour resource id, not a packed colour value, and the lazily
 * created shared instance holds no state.
 */
package com.veldevan.aftermarket.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class ColorHelper {
    private static ColorHelper instance;

    public static ColorHelper getInstance() {
        if (instance == null) {
            instance = new ColorHelper();
        }

        return instance;
    }

    public static Drawable tintedDrawable(Context context, int drawableResId, int tint) {
        Drawable drawable;
        // From Lollipop the theme-aware overload resolves theme attributes inside the drawable;
        // older versions offer only the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getResources().getDrawable(drawableResId, context.getTheme());
        } else {
            drawable = context.getResources().getDrawable(drawableResId);
        }

        if (drawable != null) {
            // mutate gives this drawable its own state, so the colour filter does not spread to
            // other drawables loaded from the same resource.
            drawable = drawable.mutate();
            // SRC_IN keeps the drawable's alpha and replaces its colour, so an icon's shape is
            // painted solid in the tint.
            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, tint), PorterDuff.Mode.SRC_IN));
        }

        return drawable;
    }

    public static Bitmap tintedBitmap(Context context, int drawable, int tint) {
        // The decoded bitmap is copied as a mutable ARGB_8888 bitmap because a Canvas can draw
        // only into a mutable one.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint(ContextCompat.getColor(context, tint));
        // The lighting filter multiplies each channel by the matching tint channel over 255, so
        // white pixels take the tint and dark pixels stay dark.
        paint.setColorFilter(new LightingColorFilter(ContextCompat.getColor(context, tint), 1));

        Canvas canvas = new Canvas(bitmap);
        // The bitmap is drawn onto itself through the filter, which recolours its pixels in place.
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return bitmap;
    }
}
