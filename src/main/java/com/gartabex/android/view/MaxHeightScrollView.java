package com.gartabex.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.gartabex.android.R;

/**
 * This custom ScrollView was created to limit it's height to a certain threshold. When scroll view has
 * maximum height set, it will scroll inner content, otherwise content will be always fully shown
 */
public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(final Context context) {
        this(context, null);
    }

    public MaxHeightScrollView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxHeightScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MaxHeightScrollView);

        try {
            // Index 0 is the first attribute of the styleable. A missing value gives 0, which
            // means no height limit.
            maxHeight = a.getDimensionPixelSize(0, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // AT_MOST caps the height at maxHeight but lets shorter content measure smaller. When set,
        // it replaces the parent's height spec entirely.
        final int measureSpec = maxHeight > 0
                ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                : heightMeasureSpec;

        super.onMeasure(widthMeasureSpec, measureSpec);
    }
}
