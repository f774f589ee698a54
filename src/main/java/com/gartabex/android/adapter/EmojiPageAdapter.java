/*
 * Wraps a caller-supplied list of strings as a RecyclerView adapter whose item count follows the
 * list's current size. The list is kept by reference, so changes the caller makes to it show up in
 * the count.
 */
package com.gartabex.android.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class EmojiPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<String> emojiList;
    private final FragmentActivity activity;

    public EmojiPageAdapter(FragmentActivity activity, List<String> emojiList) {
        this.activity = activity;
        this.emojiList = emojiList;
    }

    @Override
    public int getItemCount() {
        return emojiList.size();
    }

    private String getItem(int position) {
        return emojiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

}
