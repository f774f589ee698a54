/*
 * Shows the platform date picker as a dialog fragment and reports the chosen date to its target
 * fragment. The starting date is either today or a given day, month and year, stored in the
 * fragment's arguments. onCreateDialog reads those arguments. On Lollipop and newer, or on a
 * Samsung device running Lollipop, it wraps the activity in the Holo light dialog theme; older
 * versions use the activity as it is. onDateSet forwards the date along with the target request
 * code, which arrives as whichDate.
 */
package com.gartabex.android.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDatePickedListener {
        void onDatePicked(int whichDate, int year, int monthOfYear, int dayOfMonth);
    }

    private static final String ARGS_YEAR = "com.gartabex.android.fragment.ARGS_YEAR";
    private static final String ARGS_MONTH = "com.gartabex.android.fragment.ARGS_MONTH";
    private static final String ARGS_DAY = "com.gartabex.android.fragment.ARGS_DAY";

    public static DatePickerDialogFragment newInstance() {
        DatePickerDialogFragment f = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        // The month stored is Calendar's zero-based value, the same convention DatePickerDialog
        // and onDatePicked use, so January is 0.
        Calendar cal = Calendar.getInstance();
        args.putInt(ARGS_DAY, cal.get(Calendar.DAY_OF_MONTH));
        args.putInt(ARGS_MONTH, cal.get(Calendar.MONTH));
        args.putInt(ARGS_YEAR, cal.get(Calendar.YEAR));
        f.setArguments(args);
        return f;
    }

    /**
     * The month is expected to be zero-based, because it goes straight to DatePickerDialog.
     */
    public static DatePickerDialogFragment newInstance(int day, int month, int year) {
        DatePickerDialogFragment f = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_DAY, day);
        args.putInt(ARGS_MONTH, month);
        args.putInt(ARGS_YEAR, year);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        DatePickerDialog d;
        Context datePickerContext;
        if (isBrokenSamsungDevice() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            datePickerContext = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        } else {
            datePickerContext = getActivity();
        }
        d = new DatePickerDialog(datePickerContext, this, getArguments().getInt(ARGS_YEAR), getArguments().getInt(ARGS_MONTH),
            getArguments().getInt(ARGS_DAY));

        return d;

    }

    private static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(
            Build.VERSION_CODES.LOLLIPOP,
            Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    private static boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min
            && Build.VERSION.SDK_INT <= max;
    }

    @Override
    public void onDateSet(
        DatePicker
            datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Report the picked date to the fragment that spawned this dialog

        Fragment targetFragment = getTargetFragment();
        // Nothing is reported unless a target fragment was set, implements OnDatePickedListener
        // and is still added. The target request code is passed on as whichDate.
        if (targetFragment != null && targetFragment instanceof OnDatePickedListener && targetFragment.isAdded()) {
            OnDatePickedListener listener = ((OnDatePickedListener) targetFragment);
            listener.onDatePicked(getTargetRequestCode(), year, monthOfYear, dayOfMonth);
        }
    }

}
