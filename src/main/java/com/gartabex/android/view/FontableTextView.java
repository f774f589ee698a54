package com.gartabex.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.AttributeSet;

import com.gartabex.android.R;
import com.gartabex.android.util.UIUtils;

public class FontableTextView extends AppCompatTextView
{

    /**
     * Last non-null right drawable given to setCompoundDrawables, reused as the error icon after
     * the drawables are cleared.
     */
    private Drawable rightDrawable;
    private boolean isErrorDrawableShowing;

    /**
     * Classes constructing programmatically can take advantage of this.
     *
     * @param context The context this view will be created in
     */
    public FontableTextView(Context context)
    {
        super(context);
        // Only web URLs are linked, and only in text set after this call.
        setAutoLinkMask(Linkify.WEB_URLS);
    }

    /**
     * Constructor used when inflating the view from XML. The custom font is applied from the
     * given attributes.
     *
     * @param context   The context this view will be created in
     * @param attrs     - An optional set of attributes as defined on the view.
     */
    public FontableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
        // Shows the remembered right drawable. The argument only sets the flag.
        setErrorDrawableShowing(false);
        // The super constructor set any XML text before this mask, so that text is linked only
        // once text is set again.
        setAutoLinkMask(Linkify.WEB_URLS);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
        setErrorDrawableShowing(false);
        setAutoLinkMask(Linkify.WEB_URLS);
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        // The flag turns true only for a non-null error, and the error text itself is never
        // shown.
        setErrorDrawableShowing(error != null);
        setCompoundDrawables(null,null,icon,null);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if(right!=null){
            this.rightDrawable = right;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Any non-empty text hides the error. Clearing the field does not bring it back until
        // focus is lost.
        if(!TextUtils.isEmpty(getText().toString())) {
            setErrorDrawableShowing(false);
            // Must come after setErrorDrawableShowing, which shows rightDrawable again.
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if(!focused) {
            // On blur, only empty text counts as an error.
            if(TextUtils.isEmpty(getText().toString())) {
                setErrorDrawableShowing(true);
                setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
            } else {
                setErrorDrawableShowing(false);
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    protected void finalize() throws Throwable {
        this.rightDrawable = null;
        super.finalize();
    }

    /**
     * Returns whether or not the error drawable is currently showing for this field.
     *
     * @return whether or not the error drawable is currently showing for this field.
     */
    public boolean isErrorDrawableShowing(){
        return isErrorDrawableShowing;
    }

    /**
     * Changes whether or not the error drawable is shown.
     *
     * @param errorDrawableShowing whether or not the error drawable will be shown.
     */
    public void setErrorDrawableShowing(boolean errorDrawableShowing) {
        // Always shows rightDrawable, whatever the argument. Hiding it takes a separate call
        // afterwards.
        setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
        this.isErrorDrawableShowing = errorDrawableShowing;
    }

    /**
     * Similar to the {@link #setErrorDrawableShowing(boolean)}
     *
     * @param errorDrawableShowing whether or not the error drawable will be shown.
     * @param right right drawable in this case
     */
    public void setErrorDrawableShowing(boolean errorDrawableShowing, Drawable right) {
        // Stored directly, so a null here forgets the remembered icon. The drawable is shown even
        // when the flag is false.
        this.rightDrawable = right;
        setCompoundDrawablesWithIntrinsicBounds(null, null, this.rightDrawable, null);
        this.isErrorDrawableShowing = errorDrawableShowing;
    }
}
