/*
 * Joins name/value pairs into a form-urlencoded string such as "a=x+y&b=", percent-encoding every
 * name and non-null value with the caller's charset.
 */
package com.veldevan.aftermarket.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class UrlEncodingUtils {

    private static final String NAME_VALUE_SEPARATOR = "=";

    private static final String PARAMETER_SEPARATOR = "&";

    private static final String DEFAULT_CONTENT_CHARSET = "UTF-8";

    /**
     * Keeps the list's order and returns an empty string for an empty list; a null name reaches
     * URLEncoder unchecked.
     */
    public static String format(
            final List<? extends NameValuePair> parameters,
            final String charset) {
        final StringBuilder result = new StringBuilder();
        for (final NameValuePair parameter : parameters) {
            final String name = encode(parameter.getName(), charset);
            final String value = parameter.getValue();
            // A null value still emits the name and "=", so the pair is not dropped.
            final String encodedValue = value != null ? encode(value, charset) : "";
            // The separator goes only between pairs, never before the first or after the last.
            if (result.length() > 0) {
                result.append(PARAMETER_SEPARATOR);
            }
            result.append(name);
            result.append(NAME_VALUE_SEPARATOR);
            result.append(encodedValue);
        }
        return result.toString();
    }

    private static String encode(final String content, final String charset) {
        try {
            // A null charset falls back to UTF-8.
            return URLEncoder.encode(content, charset != null ? charset : DEFAULT_CONTENT_CHARSET);
        } catch (final UnsupportedEncodingException problem) {
            // An unknown charset name surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(problem);
        }
    }
}
