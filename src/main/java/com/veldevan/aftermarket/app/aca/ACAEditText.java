/*
 * Wraps an EditText inflated from a layout together with two line views, and animates an underline
 * when focus changes. On focus, the overlay line grows from 1 px to the width of the background
 * line; on losing focus it shrinks and is hidden. The constructors that receive attributes also
 * read this view's styleable attributes for the hint, IME action and input type, then a font name
 * that is loaded from the assets fonts folder.
 */
package com.veldevan.aftermarket.app.aca;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.veldevan.aftermarket.R;

public class ACAEditText extends RelativeLayout {

    /**
     * Public so that callers read and change the text directly on the inner EditText.
     */
    public EditText editText;

    private static final String TAG = ACAEditText.class.getSimpleName();
    private View overlayLineView;
    private View backgroundLineView;

    /**
     * This constructor has no AttributeSet, so the hint, input type, IME option and font keep
     * their layout defaults.
     */
    public ACAEditText(Context context) {
        super(context);

        init();
    }

    public ACAEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        init();
        configureViews(attributeSet);
    }

    public ACAEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        init();
        configureViews(attributeSet);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        TypedArray customFontTypeArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        // Reads index 0 of the CustomFont styleable; when the attribute is absent or set to
        // "default", the typeface is left unchanged.
        String selectedFont = customFontTypeArray.getString(0);

        if (selectedFont != null) {
            if (!selectedFont.equals("default")) {
                Typeface tf = selectTypeface(context, selectedFont);
                editText.setTypeface(tf);
            }
        }
        customFontTypeArray.recycle();
    }

    private Typeface selectTypeface(Context context, String fonts) {

        // use string buffer to concatenate Strings efficiently
        StringBuffer sb = new StringBuffer();
        sb.append("fonts"); // append path
        sb.append("/"); // append Slash
        sb.append(fonts); // append attribute value (i.e. custom font name)

        // A value of Light.ttf, for example, becomes the asset path fonts/Light.ttf.
        String customFont = sb.toString(); // save to string

        return Typeface.createFromAsset(context.getAssets(), customFont);
    }

    /**
     * Assigns the EditText to a class field and sets up the focus listener
     */
    private void init() {
        // Inflates into this layout itself, so the EditText and both lines become its children
        // before they are looked up.
        inflate(getContext(), R.layout.view_animated_edit_text, this);
        editText = findViewById(R.id.editText);
        overlayLineView = findViewById(R.id.overlay_lineView);
        backgroundLineView = findViewById(R.id.background_lineView);


        // Makes the starting state match focus, so the overlay line is visible only if the field
        // already has focus.
        if (editText.isFocused()) {
            overlayLineView.setVisibility(VISIBLE);
        } else {
            overlayLineView.setVisibility(GONE);
        }

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    expand();
                } else {
                    collapse();
                }
            }
        });
    }

    /**
     * Applies the hint, ime options, input type and custom font from the custom attrs to the EditText
     */
    private void configureViews(AttributeSet attributeSet) {
        TypedArray animatedEditTextAttributes = getContext().getTheme().obtainStyledAttributes(attributeSet, R.styleable.ACAEditText, 0, 0);

        // Indexes 0, 1 and 2 are the hint, the IME option and the input type, matching their order
        // in the ACAEditText styleable.
        if (animatedEditTextAttributes.hasValue(0)) {
            editText.setHint(animatedEditTextAttributes.getString(0));
        }

        if (animatedEditTextAttributes.hasValue(1)) {
            // Only the value 1 (actionDone) maps to an IME action; any other value keeps the
            // default.
            if (animatedEditTextAttributes.getInt(1, 0) == imeOptionsEnum.actionDone.value) {
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }

        if (animatedEditTextAttributes.hasValue(2)) {
            // The value 1 selects a password field and 2 selects an email field; other values keep
            // the inflated input type.
            if (animatedEditTextAttributes.getInt(2, 0) == inputTypeEnum.textPassword.value) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if (animatedEditTextAttributes.getInt(2, 0) == inputTypeEnum.textEmailAddress.value) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
        }

        animatedEditTextAttributes.recycle();

        applyCustomFont(getContext(), attributeSet);
    }

    /**
     * The numbers mirror the integer values of the XML attributes compared in configureViews.
     */
    private enum inputTypeEnum {
        textPassword (1),
        textEmailAddress(2);

        private int value;
        inputTypeEnum(int i) {
            value = i;
        }
    }

    private enum imeOptionsEnum {
        actionDone (1);

        private int value;
        imeOptionsEnum(int i) {
            value = i;
        }
    }

    /**
     * Animates from 1 px up to the measured width of the background line. The duration is
     * targetWidth divided by density, so 720 px at density 2.0 takes 360 ms, and an unmeasured
     * width of 0 gives an instant animation.
     */
    private void expand() {
        //get the width of the line to expand to width of edit text
        final int targetWidth = backgroundLineView.getMeasuredWidth();
        //set width of overlay line to 1
        overlayLineView.getLayoutParams().width = 1;
        overlayLineView.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the final frame the width switches to MATCH_PARENT, so the line follows later
                // resizes instead of staying at a fixed pixel width.
                if(interpolatedTime == 1){
                    overlayLineView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                else{
                    overlayLineView.getLayoutParams().width = (int)(targetWidth * interpolatedTime);
                }
                overlayLineView.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(targetWidth / overlayLineView.getContext().getResources().getDisplayMetrics().density));
        overlayLineView.startAnimation(a);
    }


    private void collapse() {
        // Starts from the overlay's current measured width, so a collapse that interrupts an
        // expand shrinks from where the line is.
        final int initialWidth = overlayLineView.getMeasuredWidth();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    // At the end the line is hidden without resetting its width; expand sets the
                    // width back to 1 before it shows the line again.
                    overlayLineView.setVisibility(View.GONE);
                }else{
                    // For an initial width of 400 px at interpolated time 0.25, the width is 400 -
                    // 100 = 300 px.
                    overlayLineView.getLayoutParams().width = initialWidth - (int)(initialWidth * interpolatedTime);
                    overlayLineView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(initialWidth / overlayLineView.getContext().getResources().getDisplayMetrics().density));
        overlayLineView.startAnimation(a);
    }
}
