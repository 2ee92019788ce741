/*
 * Shows a dialog-styled screen with a title, a scrollable body, and either a tinted close icon or
 * a labelled OK button, all set through Intent extras. The body is rendered in one of three ways:
 * as HTML through TextUtil, as text with an optional inline icon followed by a second text, or as
 * plain text. Whether an OK title was supplied decides which control is visible and whether the
 * back key closes the popup. The OK button and closeActivity both finish with RESULT_OK and an
 * empty Intent.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ColorHelper;
import com.veldevan.aftermarket.utils.TextUtil;

/**
 * Simple activity which implements a "PopUp" window
 * with a custom text and icon.
 */
public class PopUpActivity extends CustomTransitionActionBarActivity {

    /**
     * Extra keys read in onCreate. show writes KEY_HAS_ICON as false and never writes the icon id
     * or the second text, so the icon branch is reached only through extras set elsewhere.
     */
    private static final String KEY_TEXT = "KEY_TEXT";
    private static final String KEY_TEXT_2 = "KEY_TEXT_2";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_OK_BTN_TITLE = "KEY_OK_BUTTON";
    private static final String KEY_HAS_ICON = "KEY_HAS_ICON";
    private static final String KEY_ICON_ID = "KEY_ICON_ID";
    private static final String KEY_HTML = "KEY_HTML";
    /**
     * Kept as a field because onBackPressed reads it to decide whether back may close the popup.
     */
    private String okButtonTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        Intent startParameters = getIntent();

        TextView tv = (TextView) findViewById(com.veldevan.surabraJac.R.id.title_textView);
        String title = startParameters.getStringExtra(KEY_TITLE);
        tv.setText(title);

        tv = (TextView) findViewById(R.id.description_textView);
        // Lets a body that is longer than the view scroll inside the TextView.
        tv.setMovementMethod(new ScrollingMovementMethod());
        boolean html = startParameters.getBooleanExtra(KEY_HTML, false);
        boolean hasIcon = startParameters.getBooleanExtra(KEY_HAS_ICON, false);
        okButtonTitle = startParameters.getStringExtra(KEY_OK_BTN_TITLE);
        String text = startParameters.getStringExtra(KEY_TEXT);
        // HTML takes priority: when both flags are true, the icon and the second text are ignored.
        if (html) {
            TextUtil.setTextViewHTML(this, title, tv, text);
        } else if (hasIcon) {
            // set the text composed of the original text,
            // an optional icon and the second text

            int imageID = startParameters.getIntExtra(KEY_ICON_ID, 0);
            String text2 = startParameters.getStringExtra(KEY_TEXT_2);

            SpannableStringBuilder hyperStringBuilder = new SpannableStringBuilder();
            hyperStringBuilder.append(text);

            if (imageID != 0) {
                // The ImageSpan replaces this one appended space. For text "Tap", the builder
                // becomes "Tap " and the span covers index 3 to 4.
                hyperStringBuilder.append(" "); // space before image placeholder
                hyperStringBuilder.setSpan(new ImageSpan(this, imageID),
                        hyperStringBuilder.length() - 1,
                        hyperStringBuilder.length(), 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tv.setTransformationMethod(null);
                }
            }

            // If there is no icon, a single space still separates the two texts. For example, "A"
            // and "B" become "A B".
            hyperStringBuilder.append(" ").append(text2); // space after image placeholder
            tv.setText(hyperStringBuilder);
        } else {
            tv.setText(text);
        }

        ImageView iv = (ImageView) findViewById(R.id.close_button);
        // The close icon is tinted with the action bar colour.
        Drawable drawable = ColorHelper.getInstance().tintedDrawable(this, R.drawable.ic_popup_close, R.color.actionbar_background);
        iv.setImageDrawable(drawable);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeActivity();
            }
        });

        Button okButton = (Button) findViewById(com.veldevan.surabraJac.R.id.ok_button);
        // Exactly one closing control is shown: the close icon when there is no OK title,
        // otherwise the OK button.
        if (okButtonTitle == null) {
            okButton.setVisibility(View.GONE);
            iv.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.VISIBLE);
            iv.setVisibility(View.GONE);

            okButton.setText(okButtonTitle);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // Returns the same result as closeActivity, so the caller gets RESULT_OK with
                    // no data whichever control was used.
                    PopUpActivity.this.setResult(RESULT_OK, intent);
                    PopUpActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // back only closes the popup when there is no OK button
        if (okButtonTitle == null) {
            // The default back handling runs first, and then closeActivity sets RESULT_OK,
            // finishes and suppresses the exit animation. With an OK button showing, back does
            // nothing.
            super.onBackPressed();
            closeActivity();
        }
    }

    private void closeActivity() {
        Intent intent = new Intent();
        PopUpActivity.this.setResult(RESULT_OK, intent);
        PopUpActivity.this.finish();
        // Turning off the exit animation matches FLAG_ACTIVITY_NO_ANIMATION, which show sets for
        // the entry.
        overridePendingTransition(0, 0);
    }

    /**
     * Opens a popup with plain or HTML text. A null okButtonTitle gives the close-icon variant.
     * Because it uses startActivity and not startActivityForResult, the RESULT_OK never reaches
     * the caller.
     */
    public static void show(Context context, String title, String text, String okButtonTitle, boolean html) {
        Intent intent = new Intent(context, PopUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_TEXT, text);
        intent.putExtra(KEY_HAS_ICON, false);
        intent.putExtra(KEY_OK_BTN_TITLE, okButtonTitle);
        intent.putExtra(KEY_HTML, html);

        context.startActivity(intent);
    }
}
