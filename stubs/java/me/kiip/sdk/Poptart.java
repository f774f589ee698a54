// Stand-in for a Kiip reward pop-up. The stand-in Kiip never hands one out; show() reports
// show and dismiss to the listeners.
package me.kiip.sdk;

import android.content.Context;
import android.content.DialogInterface;

public class Poptart {
    private DialogInterface.OnShowListener onShowListener;
    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        this.onShowListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    public void show(Context context) {
        if (onShowListener != null) {
            onShowListener.onShow(null);
        }
        if (onDismissListener != null) {
            onDismissListener.onDismiss(null);
        }
    }
}
