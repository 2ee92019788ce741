package com.veldevan.aftermarket.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.veldevan.aftermarket.R;

/**
 * A text view showing a glyph of the icon font; styled through the fontViewStyle theme attribute
 * (Calligraphy gives it its font path), and left alone by CustomFontInterceptor.
 */
public class FontView extends AppCompatTextView {

    public FontView(Context context) {
        this(context, null);
    }

    public FontView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.fontViewStyle);
    }

    public FontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
