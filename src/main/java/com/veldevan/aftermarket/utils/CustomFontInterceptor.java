/*
 * Hooks into ViewPump inflation: the rest of the chain inflates each view first, and afterwards a
 * text view may get a Calligraphy font whose path comes from string resources. Views of type
 * FontView pass through untouched. The TypedArray obtained for a text view is recycled on both
 * paths that obtain it.
 */
package com.veldevan.aftermarket.utils;

import android.content.res.TypedArray;
import android.text.TextUtils;
import android.widget.TextView;

import com.veldevan.aftermarket.R;

import io.github.inflationx.calligraphy3.CalligraphyUtils;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

/**
 * Applies the bold or italic font to inflated text views according to their textStyle attribute.
 */

public class CustomFontInterceptor implements Interceptor {
    private static final int[] attrsToFind = new int[] {
            android.R.attr.textStyle
    };

    private static final String TEXT_STYLE_BOLD = "0x1";
    private static final String TEXT_STYLE_ITALIC = "0x2";

    @Override
    public InflateResult intercept(Chain chain) {
        // proceed must run first, because the view, its attrs and its context exist only once the
        // rest of the chain has inflated it.
        InflateResult inflateResult = chain.proceed(chain.request());

        if (inflateResult.view() instanceof FontView) {
            return inflateResult;
        }

        if (inflateResult.view() instanceof TextView) {
            TypedArray typedArray = inflateResult.context().obtainStyledAttributes(inflateResult.attrs(), attrsToFind);
            // attrsToFind has a single entry, so index 0 is textStyle, read as a string and
            // compared with the two constants.
            String textStyle = typedArray.getString(0);

            // An absent or empty textStyle leaves the inflated view's font as it is.
            if (TextUtils.isEmpty(textStyle)) {
                typedArray.recycle();
                return inflateResult;
            }

            TextView view = (TextView) inflateResult.view();

            // Only exact matches with the two constants change the font; any other value falls
            // through and the view keeps its default.
            switch (textStyle) {
                case TEXT_STYLE_BOLD:
                    CalligraphyUtils.applyFontToTextView(chain.request().context(),
                            view,
                            chain.request().context().getString(R.string.font_path_bold));
                    break;

                case TEXT_STYLE_ITALIC:
                    CalligraphyUtils.applyFontToTextView(chain.request().context(),
                            view,
                            chain.request().context().getString(R.string.font_path_italic));
                    break;
            }

            typedArray.recycle();

            return inflateResult;
        }
        return inflateResult;
    }
}
