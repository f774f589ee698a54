package com.gartabex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.gartabex.util.Logger;

import java.util.ArrayList;

/**
 * Custom Linear Layout to accommodate multiple views per row.
 */
public class MultiLineLinearLayout extends LinearLayout {
    private static final String TAG = MultiLineLinearLayout.class.getName();

    private DisplayMetrics displayMetrics;

    public MultiLineLinearLayout(Context context) {
        super(context);
    }

    public MultiLineLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wraps views into horizontal rows. A view joins the last row if it fits within this layout's
     * measured width; otherwise a new row is created. Earlier rows are never refilled.
     */
    public void addViewToRow(View row) {
        // Display metrics are fetched once and cached; only density is used, for the margins.
        if (displayMetrics == null) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            displayMetrics = new DisplayMetrics();
            disp.getMetrics(displayMetrics);
        }

        // Measured before adding so its width can be compared with the available line width.
        row.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        row.setSelected(false);
        LayoutParams lp = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout
                .LayoutParams.WRAP_CONTENT);
        // A 4 dp margin on every side. For example, density 2.0 gives 8 px.
        int margin = (int) (4f * displayMetrics.density);
        lp.setMargins(margin, margin, margin, margin);
        row.setLayoutParams(lp);


        if (getChildCount() == 0) {
            // empty layout, add first row.
            LinearLayout rowView = createRow();
            rowView.addView(row);
            addView(rowView);

        } else {
            // Only the last row receives the view. Earlier iterations just check that each child
            // is a LinearLayout and throw IllegalArgumentException if not.
            for (int i = 0; i < getChildCount(); i++) {
                if (!(getChildAt(i) instanceof LinearLayout)) {
                    throw new IllegalArgumentException(
                            "MultiLineLinearLayout should only have LinearLayout " +
                                    "items as it's children!");
                }
                //measure and add to the rows until we find a row that isn't big enough.
                LinearLayout tempLayout = (LinearLayout) getChildAt(i);
                //measure the views
                tempLayout.measure(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                // This is the width from the last measure pass. Before the first layout it is 0,
                // so every added view starts a new row.
                int lineWidth = getMeasuredWidth();
                int newRowWidth = tempLayout.getMeasuredWidth() + row.getMeasuredWidth();


                Logger.debug(TAG, "addViewToRow..  measured "
                        + lineWidth + " new " + newRowWidth + " to row " + i);

                if (i == getChildCount() - 1) {
                    //we went through all rows, addview to last row if there is space, otherwise
                    //create a new row
                    if (lineWidth > newRowWidth) {
                        tempLayout.addView(row);
                        //view has been added, break from method.
                        return;
                    }

                    //not enough space for any rows, create new one and add it,
                    LinearLayout newRow = createRow();
                    newRow.addView(row);
                    addView(newRow);
                    return;
                }

            }
        }
    }

    /**
     * Rows are horizontal, left-aligned and wrap their content.
     */
    private LinearLayout createRow() {
        LinearLayout newRow = new LinearLayout(getContext());
        newRow.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        newRow.setOrientation(LinearLayout.HORIZONTAL);
        newRow.setGravity(Gravity.LEFT);
        return newRow;
    }

    /**
     * Single selection: all views are deselected and then the given one is toggled. With exactly
     * one item, it is toggled without clearing.
     */
    public void setRowItemSelection(View row) {
        boolean selected = row.isSelected();
        if (getChildCount() == 1 && ((LinearLayout) getChildAt(0)).getChildCount() == 1) {
            //if this is the only entry, we want it to be toggled and staying selected.
            row.setSelected(!row.isSelected());
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LinearLayout) {
                LinearLayout tempLayout = (LinearLayout) getChildAt(i);
                for (int x = 0; x < tempLayout.getChildCount(); x++) {
                    tempLayout.getChildAt(x).setSelected(false);
                }
            }
        }
        row.setSelected(!selected);
    }

    /**
     * viewToRemove must have a non-null tag. Afterwards the rows are rebuilt so the remaining
     * views reflow.
     */
    public void removeViewFromRow(View viewToRemove) {

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) getChildAt(i);
                for (int x = 0; x < row.getChildCount(); x++) {
                    View thisChild = row.getChildAt(x);
                    // Matched by tag but removed by identity, so a different view with an equal
                    // tag stays. Scanning of a row stops at the first tag match.
                    if (viewToRemove.getTag().equals(thisChild.getTag())) {
                        //we found the view, remove it.
                        int childIndex = row.indexOfChild(viewToRemove);
                        if (childIndex > -1) {
                            row.removeViewAt(childIndex);
                        }
                        break;
                    }
                }
            }
        }

        reMeasureRows();

    }

    /**
     * Collects every view in row order, removes all rows, then re-adds the views one by one,
     * keeping their order.
     */
    private void reMeasureRows() {

        ArrayList<View> allViews = new ArrayList<View>();

        //collect the views of all rows in a list.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) getChildAt(i);
                for (int x = 0; x < row.getChildCount(); x++) {
                    allViews.add(row.getChildAt(x));
                }
            }
        }

        //remove all the rows, from the last one so no row is skipped.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // Every child is cast to LinearLayout, so any other child type throws
            // ClassCastException.
            LinearLayout row = (LinearLayout) getChildAt(i);
            for (int x = row.getChildCount() - 1; x >= 0; x--) {
                row.removeViewAt(x);
            }
            removeView(row);
        }


        //re-add the views to the rows.
        for (View thisView : allViews) {
            // A view can have only one parent, so it is detached before being re-added.
            if (thisView.getParent() != null) {
                ((LinearLayout) thisView.getParent()).removeView(thisView);
            }
            addViewToRow(thisView);
        }

    }

}
