package com.gartabex.android.view;

import android.content.ClipDescription;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v13.view.inputmethod.EditorInfoCompat;
import android.support.v13.view.inputmethod.InputConnectionCompat;
import android.support.v13.view.inputmethod.InputContentInfoCompat;
import android.support.v4.os.BuildCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.gartabex.android.R;
import com.gartabex.android.util.UIUtils;
import com.gartabex.util.Logger;

/**
 * This class is similar to the {@link android.support.design.widget.TextInputEditText}. Custom font while maintaining floating label will be supported.
 */
public class FontableEditText extends TextInputEditText {

    /**
     * Last non-null right drawable given to setCompoundDrawables, reused as the error icon after
     * the drawables are cleared.
     */
    private Drawable rightDrawable;
    private boolean isErrorDrawableShowing;
    /**
     * Inclusive length bounds, set from attributes. An instance built from code keeps the defaults
     * of 0 and 10000 characters.
     */
    private int charsAllowedMinimum = DEFAULT_MIN, charsAllowedMaximum = DEFAULT_MAX;
    private TextChangedListener textChangedListener;
    private Validation validation;
    private KeyEventListener overrideKeyDispatcher;

    private OnGifImageSelected onGifImageSelected;

    private static final int DEFAULT_MAX = 10000;
    private static final int DEFAULT_MIN = 0;

    /**
     * Handles content committed by the keyboard, such as gifs
     */
    final InputConnectionCompat.OnCommitContentListener callback =
            new InputConnectionCompat.OnCommitContentListener() {
                @Override
                public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                    // Read access is requested only on Android 7.1 and later, and only when the
                    // keyboard grants it. If the request fails, the content is rejected.
                    if (BuildCompat.isAtLeastNMR1() && (flags & InputConnectionCompat
                            .INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                        try {
                            inputContentInfo.requestPermission();
                        } catch (Exception e) {
                            return false; // return false if failed
                        }
                    }

                    Logger.debug("FontableEditText", "inputContentInfo " + inputContentInfo.getContentUri());
                    Logger.debug("FontableEditText", "inputContentInfo " + inputContentInfo.getDescription());
                    Logger.debug("FontableEditText", "inputContentInfo " + inputContentInfo.getLinkUri());

                    // The content counts as handled and true is returned even with no listener. In
                    // that case the user only sees a toast.
                    if(onGifImageSelected!=null) {
                        onGifImageSelected.onGifImageSelected(inputContentInfo.getContentUri(), inputContentInfo.getDescription(), inputContentInfo.getLinkUri());
                    }else{
                        Toast.makeText(getContext(), "No support for gifs on this screen", Toast.LENGTH_LONG).show();
                    }

                    // Ends the read access requested above, so the listener must use the content
                    // URI before it returns.
                    inputContentInfo.releasePermission();
                    return true;
                }
            };

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public FontableEditText(Context context) {
        super(context);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see #FontableEditText(android.content.Context, android.util.AttributeSet,
     * int)
     */
    public FontableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
        setError(null);
        setErrorDrawableShowing(false);
        loadStateFromAttrs(attrs);
    }

    public FontableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
        setErrorDrawableShowing(false);
        loadStateFromAttrs(attrs);
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        // Only the icon is used and the error text is never shown. A null icon hides the right
        // drawable while rightDrawable keeps its value.
        setCompoundDrawables(null, null, icon, null);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (right != null) {
            rightDrawable = right;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Text back within the length bounds clears the error at once. The external Validation is
        // checked only on blur.
        if (validateField()) {
            setErrorDrawableShowing(false);
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        if(this.textChangedListener!=null) {
            this.textChangedListener.onTextChanged();
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (!focused) {
            // On blur the error shows if the length is out of bounds, or if a Validation is set
            // and rejects the text. With no Validation, only the length counts.
            if (!validateField() || !(null==validation || validation.isValid(getText()))) {
                setErrorDrawableShowing(true);
                setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                setErrorDrawableShowing(false);
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    public boolean validateField() {
        // Bounds are inclusive. With minimum 2 and maximum 5, lengths 2 to 5 pass, while 1 and 6
        // fail.
        return !(getText().toString().length() < charsAllowedMinimum || getText().toString().length() > charsAllowedMaximum);
    }

    @Override
    protected void finalize() throws Throwable {
        this.rightDrawable = null;
        this.validation = null;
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
        // Only records the flag and leaves the drawables untouched.
        isErrorDrawableShowing = errorDrawableShowing;
    }

    public void setErrorDrawableShowing(boolean showing, Drawable rightDrawable) {
        // Stored directly, so a null here forgets the remembered icon. The drawable is shown even
        // when showing is false.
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
            // Index 2 holds the minimum and index 1 the maximum. Missing values fall back to 0 and
            // 10000 characters.
            this.charsAllowedMinimum = a.getInt(2, DEFAULT_MIN);
            this.charsAllowedMaximum = a.getInt(1, DEFAULT_MAX);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setTextChangedListener(TextChangedListener textChangedListener) {
        this.textChangedListener = textChangedListener;
    }

    /**
     * Listener to perform external validations for the text in this edit text
     * @param validation An instance implementing the Validation method to validate the current text in the edit text
     */
    public void setValidation(Validation validation) {
        this.validation = validation;
    }

    public void setOnKeyDispatched(KeyEventListener keyDispatcher) {
        this.overrideKeyDispatcher = keyDispatcher;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up events reach the listener. If it returns true, the event is consumed and the
        // superclass never sees it. Key-down events always go to the superclass.
        if (null != overrideKeyDispatcher && event.getAction() == KeyEvent.ACTION_UP) {
                if (overrideKeyDispatcher.onKeyEvent(event)) {
                    return true;
                } else {
                    return super.dispatchKeyEvent(event);
                }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {

        // Lets the keyboard commit gifs to this field
        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        // Advertising image/gif lets keyboards offer gifs in this field. The wrapper routes
        // committed content to callback.
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[] {"image/gif"});
        // Without an input connection there is nothing to wrap, so null is returned.
        if(ic!=null) {
            return InputConnectionCompat.createWrapper(ic, editorInfo, callback);
        }
        return null;
    }

    public OnGifImageSelected getOnGifImageSelected() {
        return onGifImageSelected;
    }

    public void setOnGifImageSelected(OnGifImageSelected onGifImageSelected) {
        this.onGifImageSelected = onGifImageSelected;
    }
    public interface TextChangedListener {
        void onTextChanged();
    }
    public interface KeyEventListener {
        boolean onKeyEvent(KeyEvent event);
    }

    public interface Validation {
        /**
         * Receives the field's live Editable, not a copy.
         */
        boolean isValid(Editable text);
    }

    public interface OnGifImageSelected{
        public void onGifImageSelected(Uri imageUri, ClipDescription description, Uri linkUri);
    }
}
