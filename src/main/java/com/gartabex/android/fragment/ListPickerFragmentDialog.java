/*
 * A dialog that lists strings under a title and records which one the user tapped. newInstance
 * places the title and items in the fragment arguments, and onCreateDialog reads them back to fill
 * an ArrayAdapter behind an AlertDialog. Tapping an item stores it in selectedItem, while "cancel"
 * and "ok" only dismiss the dialog, so callers read the choice afterwards through getSelectedItem.
 */
package com.gartabex.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.gartabex.android.R;

import java.util.ArrayList;

public class ListPickerFragmentDialog extends DialogFragment {

    /**
     * Null until the user taps a list item; a later tap replaces the earlier value.
     */
    String selectedItem;

    static ListPickerFragmentDialog newInstance(String title, ArrayList<String> items) {
        ListPickerFragmentDialog f = new ListPickerFragmentDialog();

        // Keeping the title and list in the arguments bundle lets onCreateDialog rebuild the same
        // dialog when the fragment is recreated.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArrayList("itemlist", items);

        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Dialog);

        final ArrayAdapter<String> itemAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_picker);

        final String title = getArguments().getString("title");
        final ArrayList<String> items = getArguments().getStringArrayList("itemlist");
        alert.setTitle(title);
        itemAdapter.addAll(items);


        alert.setAdapter(itemAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedItem = itemAdapter.getItem(which);
            }
        });


        alert.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Does not change selectedItem; whatever was tapped last, or null, remains the result.
        alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        return alert.create();
    }

    public String getSelectedItem()
    {
        return selectedItem;
    }
}
