/*
 * An ImageView that keeps a ColorStateList tint and applies, as a color filter, the color matching
 * its current drawable state whenever that state changes. The tint comes from the
 * TintableImageView styleable in layout XML or from setColorFilter(ColorStateList).
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.veldevan.aftermarket.R;

public class TintedImageView extends ImageView {

    private ColorStateList tint;

    /**
     * Built from code without attributes, the view has no tint until setColorFilter is called.
     */
    public TintedImageView(final Context context) {
        super(context);
    }

    public TintedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintedImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, 0);
    }

    public TintedImageView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleRes, 0);
        // Index 0 is the first attribute in the TintableImageView styleable.
        tint = a.getColorStateList(0);
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless tint is left alone, since its color never depends on state.
        if (tint != null && tint.isStateful()) {
            updateTintColor();
        }
    }

    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        // The color is applied at once; 0 is used when no entry matches the current state.
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    public void updateTintColor() {
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

}
