/*
 * A button that applies the typeface named by its CustomFont font attribute, loaded from the app's
 * assets, after the normal AppCompat setup. There is no single-argument constructor, so this
 * button cannot be created in code with only a Context.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.veldevan.aftermarket.R;

public class CustomFontButton extends AppCompatButton {

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor preview, which then shows the default typeface.
        if (!isInEditMode()) {
            applyCustomFont(context, attrs);

        }
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            applyCustomFont(context, attrs);
        }
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray attributeArray = context.obtainStyledAttributes(attrs,
                R.styleable.CustomFont);
        String fontName = attributeArray.getString(R.styleable.CustomFont_font);

        // When the attribute is missing or set to "default", the inherited typeface is left
        // untouched.
        if (fontName != null && !fontName.equals("default")) {
            Typeface customFont = selectTypeface(context, fontName);
            setTypeface(customFont);
        }
        // Recycled after the font step, whether or not a font was applied, which returns the
        // pooled array.
        attributeArray.recycle();
    }

    private Typeface selectTypeface(Context context, String fontName) {
        // The attribute value is a file name with its extension, so a value Foo.ttf becomes
        // fonts/Foo.ttf. If no such asset exists, createFromAsset throws.
        String fontFilePath = "fonts/" + fontName;

        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                fontFilePath);
        return typeface;

    }

}
