/*
 * Renders an HTML string into a TextView and makes each of its links open the app's own web view
 * activity with the given title, rather than the intent a plain URLSpan would fire.
 */
package com.veldevan.aftermarket.utils;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity;
import com.veldevan.aftermarket.app.aca.ACAWebViewActivity;

public class TextUtil {
    public static void setTextViewHTML(final CustomTransitionActionBarActivity activity, final String webViewTitle, TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Spans are collected into a fixed array first, so the loop is unaffected as spans are
        // swapped in the builder.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(final URLSpan span : urls) {
            makeLinkClickable(activity, webViewTitle, strBuilder, span);
        }
        text.setText(strBuilder);
        // Without LinkMovementMethod, the TextView would not pass taps on to ClickableSpan.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void makeLinkClickable(final CustomTransitionActionBarActivity activity, final String webViewTitle, SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // The new span reuses the old span's range and flags so it covers exactly the same text.
        // The URLSpan is then removed, leaving only the in-app handler.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ACAWebViewActivity.open(activity, webViewTitle, span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
}
