/*
 * Auto-complete field that, when it loses focus, shows a right-side error drawable if e-mail
 * validation is switched on by an XML attribute and Validator does not return 1. The
 * setCompoundDrawables override keeps the last non-null right drawable in rightDrawable. Clearing
 * the drawables while typing, or on valid input, therefore keeps the icon, and a later failed
 * check shows it again. Typing non-empty text hides the marker, and each text change is passed to
 * one optional listener.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.gartabex.android.R;
import com.gartabex.util.Logger;
import com.gartabex.util.Validator;

/**
 * Auto complete text view that shows an error drawable when it loses focus with an invalid e-mail,
 * if e-mail validation is enabled through its attributes.
 */
public class FontableAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * Last non-null right drawable passed through setCompoundDrawables. While it is still null, a
     * failed check sets the flag but draws nothing.
     */
    private Drawable rightDrawable;
    private boolean isErrorDrawableShowing;
    private boolean enableEmailValidation;
    private FontableEditText.TextChangedListener textChangedListener;
    private Rect bounds;
    private static final boolean DEFAULT_VALIDATION = false;


    public FontableAutoCompleteTextView(Context context) {
        super(context);
        // This call reaches the setError override below, so it only clears the right drawable and
        // shows no error text.
        setError(null);
        setErrorDrawableShowing(false);
    }

    public FontableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setError(null);
        setErrorDrawableShowing(false);
        loadStateFromAttrs(attrs);
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        setCompoundDrawables(null,null,icon,null);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // A null right drawable is not stored, so clearing keeps the remembered icon.
        // setCompoundDrawablesWithIntrinsicBounds also ends up here.
        if (right!=null){
            rightDrawable = right;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Only non-empty text hides the marker; emptying the field leaves it as it was.
        if (!TextUtils.isEmpty(getText().toString())) {
            setErrorDrawableShowing(false);
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        if (this.textChangedListener != null) {
            this.textChangedListener.onTextChanged();
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (!focused) {
            if (enableEmailValidation){
                // 1 means the e-mail passed validation
                if (com.gartabex.util.Validator.isEmailValid(getText().toString())==1) {
                    // All four compound drawable slots are set, so any left, top or bottom
                    // drawable is removed too.
                    setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    setErrorDrawableShowing(false);
                } else {
                    setErrorDrawableShowing(true);
                    setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
                }
            }else {
                // With validation off, losing focus always removes the marker.
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                setErrorDrawableShowing(false);
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    protected void finalize() throws Throwable {
        this.rightDrawable = null;
        this.bounds = null;
        super.finalize();
    }

    /**
     * Returns whether or not the error drawable is currently showing for this field.
     *
     * @return whether or not the error drawable is currently showing for this field.
     */
    public boolean isErrorDrawableShowing() {
        return isErrorDrawableShowing;
    }


    /**
     * Changes whether or not the error drawable is shown.
     *
     * @param errorDrawableShowing whether or not the error drawable will be shown.
     */
    public void setErrorDrawableShowing(boolean errorDrawableShowing) {
        // Only the flag changes; showing or hiding the drawable is left to the caller.
        isErrorDrawableShowing = errorDrawableShowing;
    }

    public void setErrorDrawableShowing(boolean showing, Drawable rightDrawable) {
        // Unlike the setCompoundDrawables override, passing null here replaces the remembered
        // drawable.
        this.rightDrawable = rightDrawable;
        setCompoundDrawablesWithIntrinsicBounds(null, null, this.rightDrawable, null);
        this.isErrorDrawableShowing = showing;
    }

    private void loadStateFromAttrs(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.UserInputLimits);
            // Index 0 of UserInputLimits holds the switch. When the attribute is absent, false
            // applies.
            this.enableEmailValidation = a.getBoolean(0, DEFAULT_VALIDATION);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setTextChangedListener(FontableEditText.TextChangedListener textChangedListener) {
        // Only one listener is kept; a new one replaces the old, and null stops notification.
        this.textChangedListener = textChangedListener;
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
        Logger.debug(FontableAutoCompleteTextView.class.getName(), "onItemSelectedListener() set");
        super.setOnItemSelectedListener(l);
    }
}
