/*
 * Checked text view that applies the custom font from XML attributes and can show a stored
 * right-side drawable as an error marker, with a matching flag. The XML constructors clear the
 * marker at once. The code-only constructor applies neither the font nor that reset.
 */
package com.gartabex.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.gartabex.android.R;
import com.gartabex.android.util.UIUtils;

public class FontableCheckedTextView extends CheckedTextView {

    /**
     * Set only by the two-argument setter; while it is null, showing the marker draws nothing.
     */
    private Drawable rightDrawable;

    private boolean isErrorDrawableShowing;

    public FontableCheckedTextView(Context context) {
        super(context);
    }

    public FontableCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
        // All four compound drawable slots are set to null, so drawables given in XML are removed.
        setErrorDrawableShowing(false);
    }

    public FontableCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
        setErrorDrawableShowing(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FontableCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        UIUtils.setCustomFont(this, context, attrs, R.styleable.FontableTextView, 0);
        setErrorDrawableShowing(false);
    }

    public boolean isErrorDrawableShowing() {
        return isErrorDrawableShowing;
    }

    public void setErrorDrawableShowing(boolean errorDrawableShowing) {
        // Shows rightDrawable when the argument is true and removes it otherwise.
        setCompoundDrawablesWithIntrinsicBounds(null, null, errorDrawableShowing ? rightDrawable : null, null);
        isErrorDrawableShowing = errorDrawableShowing;
    }

    public void setErrorDrawableShowing(boolean errorDrawableShowing, Drawable right) {
        // Kept for later single-argument calls and shown at once, whatever the flag.
        this.rightDrawable = right;
        setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
        isErrorDrawableShowing = errorDrawableShowing;
    }
}
