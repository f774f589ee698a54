/*
 * Fills one page of an emoji grid from an app asset file chosen by the page position it was
 * created with. getInstance stores the position in the arguments. onCreateView binds the
 * RecyclerView and then builds an EmojiPageAdapter over the lines read from
 * "emojis/<position>.txt".
 */
package com.gartabex.android.fragment;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gartabex.android.R;
import com.gartabex.android.adapter.EmojiPageAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EmojiPageFragment extends BaseFragment {

    private static final String ARGUMENTS_POSITION = "com.gartabex.android.ARGUMENTS_POSITION";

    private RecyclerView gridView;

    private List<String> emojiList;

    private EmojiPageAdapter sitckersAdapater;

    /**
     * Creating the fragment through this factory is required, because getEmojiList reads the
     * position from these arguments.
     */
    public static Fragment getInstance (int position) {
        Bundle args = new Bundle();
        args.putInt(ARGUMENTS_POSITION, position);
        EmojiPageFragment emojiPageFragment = new EmojiPageFragment();
        emojiPageFragment.setArguments(args);
        return emojiPageFragment;
    }

    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emoji_page, container, false);
        bindUiElements(rootView);
        setGridView();
        return rootView;
    }

    private void bindUiElements (View rootView) {
        gridView = (RecyclerView) rootView.findViewById(R.id.grid_view);
    }

    /**
     * The list is read synchronously on the calling thread, before the adapter is attached.
     */
    private void setGridView () {
        emojiList = getEmojiList();
        sitckersAdapater = new EmojiPageAdapter(getActivity(), emojiList);
        gridView.setAdapter(sitckersAdapater);
        sitckersAdapater.notifyDataSetChanged();
    }

    public List<String> getEmojiList () {
        final int position = getArguments().getInt(ARGUMENTS_POSITION);
        return readRawEmojiFile(getActivity(), position);
    }

    /**
     * Each line of the asset becomes one list entry, in file order; for index 3 the file opened is
     * "emojis/3.txt". If opening or reading fails, the stack trace is printed and whatever lines
     * were read so far are returned, which may be an empty list. The reader is closed in finally
     * whether or not an error occurred.
     */
    private List<String> readRawEmojiFile (Context context, int index) {
        List<String> entitiesList = new ArrayList<>();
        BufferedReader bufferedReader = null;
        try {
            AssetManager assetManager = context.getAssets();
            InputStream entitiesFileReader = assetManager.open(String.format("emojis/%d.txt", index));
            bufferedReader = new BufferedReader(new InputStreamReader(entitiesFileReader));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                entitiesList.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return entitiesList;
    }
}
