/*
 * Shows a grid of multimedia items passed in through the fragment's arguments and reports the id
 * of a tapped item to a host that implements MultiMediaItemInterface. onAttach reads the
 * serialized item list and takes the activity, or else the parent fragment, as the listener.
 * onCreateView then inflates the layout, finds the grid and attaches an adapter over that list, so
 * the list must be supplied through newInstance before the fragment attaches.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.gartabex.android.R;
import com.gartabex.android.adapter.MultiMediaGridAdapter;
import com.gartabex.android.interfaces.MultiMediaItemInterface;
import com.gartabex.android.view.MultiMediaGridItem;

import java.util.ArrayList;

public class DummyMultiMediaFragment extends BaseFragment {

    private MultiMediaItemInterface parent;
    private static String MULTIMEDIA_ITEMS = "com.gartabex.android.MULTIMEDIA_ITEMS";

    private ArrayList<MultiMediaGridItem> multiMediaGridItems;

    private GridView gridView;

    public static Fragment newInstance(ArrayList<MultiMediaGridItem> multiMediaGridItemArrayList) {

        DummyMultiMediaFragment multiMediaFragment = new DummyMultiMediaFragment();
        Bundle args = new Bundle();
        // The list is stored as a Serializable, so its items must be serializable to survive being
        // saved in the arguments bundle.
        args.putSerializable(MULTIMEDIA_ITEMS, multiMediaGridItemArrayList);
        multiMediaFragment.setArguments(args);
        return multiMediaFragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(MULTIMEDIA_ITEMS)) {
                multiMediaGridItems = (ArrayList<MultiMediaGridItem>) arguments.getSerializable(MULTIMEDIA_ITEMS);
            }
        }

        // The activity takes precedence over the parent fragment; if neither implements the
        // interface, parent stays null.
        if (activity instanceof MultiMediaItemInterface) {
            parent = (MultiMediaItemInterface) activity;
        } else if (getParentFragment() instanceof MultiMediaItemInterface) {
            parent = (MultiMediaItemInterface) getParentFragment();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_dummy_multimedia, container, false);

        bindUiElements(rootView);
        // bindUiElements must run first, because setGridView uses the grid view it finds.
        setGridView();
        return rootView;
    }

    private void setGridView() {
        final MultiMediaGridAdapter multiMediaGridAdapter = new MultiMediaGridAdapter(getActivity(), multiMediaGridItems);
        gridView.setAdapter(multiMediaGridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is cast to MultiMediaGridItem, and only its item id is passed
                // to the host.
                MultiMediaGridItem multiMediaGridItem = (MultiMediaGridItem)multiMediaGridAdapter.getItem(position);
                DummyMultiMediaFragment.this.parent.onMultiMediaItemSelected(multiMediaGridItem.getItemId());
            }
        });
    }

    private void bindUiElements(View rootView) {
        gridView = (GridView) rootView.findViewById(R.id.multimedia_message_gridView);
    }
}
