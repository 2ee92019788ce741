/*
 * A text view that loads a typeface from the fonts folder in assets, taking the name either from
 * its CustomFont font attribute when inflated or later from a call to selectCustomFont. Both paths
 * share the same "default" and null check, and both build the same asset path.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.veldevan.aftermarket.R;

public class CustomFontTextView extends AppCompatTextView {


    /**
     * Built from code with no attributes, so no custom font is applied here; call selectCustomFont
     * afterwards to set one.
     */
    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyCustomFont(context, attrs);

        }
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyCustomFont(context, attrs);
        }
    }

    /**
     * Lets callers switch the font at runtime. A null name or "default" keeps the current typeface
     * and does not reset it to the system one.
     */
    public void selectCustomFont(String inTypeface) {
        if (inTypeface != null && !inTypeface.equals("default")) {
            Typeface customFont = selectTypeface(getContext(), inTypeface);
            setTypeface(customFont);
        }
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray attributeArray = context.obtainStyledAttributes(attrs,
                R.styleable.CustomFont);
        String fontName = attributeArray.getString(R.styleable.CustomFont_font);

        // A missing attribute or the value "default" keeps the inherited typeface.
        if (fontName != null && !fontName.equals("default")) {
            Typeface customFont = selectTypeface(context, fontName);
            setTypeface(customFont);
        }
        // Recycled whether or not a font was set.
        attributeArray.recycle();
    }

    private Typeface selectTypeface(Context context, String fontName) {
        // For example, the name Foo.ttf maps to fonts/Foo.ttf. A new Typeface is loaded from
        // assets on every call, with no caching.
        String fontFilePath = "fonts/" + fontName;

        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                fontFilePath);
        return typeface;

    }

}
