/*
 * Holds up to three reply suggestions for a RecyclerView strip and turns taps on them into a
 * stream of reply texts. setFirebaseTextReplies sorts and trims a new suggestion list and redraws,
 * and clearSmartReplies empties it. Each bound row looks up its current suggestion when clicked
 * and pushes the text into a relay that callers reach through getSmartReplyObservable.
 */
package com.gartabex.android.smart_reply;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.ml.naturallanguage.smartreply.SmartReplySuggestion;
import com.jakewharton.rxrelay2.PublishRelay;
import com.gartabex.android.R;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmartReplyAdapter extends RecyclerView.Adapter<SmartReplyAdapter.SmartReplyViewHolder> {

    private static final int MAX_SMART_REPLIES = 3;

    private LayoutInflater inflater;
    private PublishRelay<String> smartReplyObservable;
    /**
     * Orders suggestions by ascending confidence value.
     */
    private static Comparator<SmartReplySuggestion> smartReplySuggestionComparator = (o1, o2) -> Float.compare(o1.getConfidence(), o2.getConfidence());
    private List<SmartReplySuggestion> smartReplySuggestions;

    public SmartReplyAdapter(Context context) {
        smartReplyObservable = PublishRelay.create();
        smartReplySuggestions = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @NonNull
    public SmartReplyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_smart_reply, parent, false);
        return new SmartReplyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SmartReplyViewHolder holder, int position) {
        holder.textView.setText(smartReplySuggestions.get(position).getText());
        holder.itemView.setOnClickListener(view -> {
            // The position is read at click time rather than captured at bind time, because rows
            // move when the list changes; NO_POSITION means the row is no longer backed by data,
            // so the tap is ignored.
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                smartReplyObservable.accept(smartReplySuggestions.get(holder.getAdapterPosition()).getText());
            }
        });
    }

    @Override
    public int getItemCount() {
        return smartReplySuggestions.size();
    }

    public void setFirebaseTextReplies(List<SmartReplySuggestion> smartReplies) {
        // Sorts the caller's list in place, then copies at most MAX_SMART_REPLIES from its front:
        // five suggestions keep indices 0 to 2, two suggestions keep both, and an empty list
        // leaves the adapter empty.
        Collections.sort(smartReplies, smartReplySuggestionComparator);
        smartReplySuggestions.clear();
        smartReplySuggestions.addAll(smartReplies.subList(0, smartReplies.size() > MAX_SMART_REPLIES ? MAX_SMART_REPLIES : smartReplies.size()));
        notifyDataSetChanged();
    }

    public void clearSmartReplies() {
        smartReplySuggestions.clear();
        notifyDataSetChanged();
    }

    public Observable<String> getSmartReplyObservable() {
        return smartReplyObservable;
    }

    public static class SmartReplyViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public SmartReplyViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.smart_reply_text);
        }
    }
}
