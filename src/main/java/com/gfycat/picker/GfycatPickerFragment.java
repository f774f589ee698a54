/*
 * Builds the picker's views in code and decides what the grid shows. onAttach must run before the
 * recent feed is loaded, because it creates the repository that load and onSelected read. Each
 * load records its feed in currentFeed and cancels the previous subscription. It then either shows
 * the stored recents at once or asks GfyCore for a FeedManager and posts the result to the main
 * thread, where show drops it unless its feed is still current. Taps go from GifAdapter to
 * onSelected, which updates the recents first and then calls each listener.
 */
package com.gfycat.picker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.gfycat.core.FeedIdentifier;
import com.gfycat.core.FeedType;
import com.gfycat.core.GfyCore;
import com.gfycat.core.PublicFeedIdentifier;
import com.gfycat.core.SingleObjectRepository;
import com.gfycat.core.gfycatapi.pojo.Gfycat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;

/**
 * GIF picker: a search box, the trending feed (and the recently picked GIFs when enabled) in a
 * grid. Tapping a GIF reports it to the listeners and, with recents on, remembers it.
 */
public class GfycatPickerFragment extends Fragment {

    /**
     * Receives the feed the tap came from, the tapped item and its adapter position at the moment
     * of the tap.
     */
    public interface OnGfycatSelectedListener {
        void onGfycatSelected(FeedIdentifier feedIdentifier, Gfycat gfycat, int position);
    }

    /**
     * Upper bound on stored recents; onSelected trims the oldest past it, so with 30 stored, a
     * 31st pick drops the last one.
     */
    static final int MAX_RECENT = 30;
    private static final FeedType RECENT_TYPE = () -> "recent";
    /**
     * Local feed key for recents; load compares against this one instance by identity, so any
     * other identifier named recent goes through GfyCore instead.
     */
    private static final FeedIdentifier RECENT = new FeedIdentifier() {
        @Override
        public FeedType getType() {
            return RECENT_TYPE;
        }

        @Override
        public String toName() {
            return RECENT_TYPE.getName();
        }

        @Override
        public String toUniqueIdentifier() {
            return RECENT_TYPE.getName();
        }
    };

    /**
     * onSelected iterates a copy of this list, so a listener that adds listeners while being
     * notified does not cause a ConcurrentModificationException.
     */
    private final List<OnGfycatSelectedListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so feed results that arrive on another thread update the views on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GifAdapter adapter = new GifAdapter();
    private boolean recentCategoryEnabled;
    private int accentTintColor;
    private SingleObjectRepository<RecentGifs> recentRepository;
    /**
     * The only feed whose results show will apply; it starts as trending, and onCreateView reloads
     * whatever feed was last chosen when the view is recreated.
     */
    private FeedIdentifier currentFeed = PublicFeedIdentifier.trending();
    /**
     * The in-flight network load, if any; it is replaced on every network load and unsubscribed
     * when the next load starts or the view is destroyed.
     */
    private Subscription loading;
    private TextView status;
    private EditText search;
    private Button trendingButton;
    private Button recentButton;

    public void addOnGfycatSelectedListener(OnGfycatSelectedListener listener) {
        listeners.add(listener);
    }

    /**
     * May be called before or after the view exists; if there is no button yet, onCreateView reads
     * the flag when it creates one.
     */
    public void setRecentCategoryEnabled(boolean enabled) {
        recentCategoryEnabled = enabled;
        if (recentButton != null) {
            recentButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setAccentTintColor(int color) {
        // The color is stored first, so a call made before onCreateView still takes effect when
        // onCreateView calls applyTint.
        accentTintColor = color;
        applyTint();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every attach opens the same preferences file, so the recents outlive the fragment and
        // the process; the default RecentGifs is returned while nothing is stored.
        recentRepository = new SingleObjectRepository<>(context, "gfycat_recent_gifs", RecentGifs.class, new RecentGifs());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        search = new EditText(context);
        search.setHint("Search GIFs");
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            String query = v.getText().toString().trim();
            // A blank or whitespace-only query falls back to trending; returning true consumes the
            // editor action.
            load(TextUtils.isEmpty(query) ? PublicFeedIdentifier.trending() : PublicFeedIdentifier.fromSearch(query));
            return true;
        });
        bar.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        trendingButton = new Button(context);
        trendingButton.setText("Trending");
        trendingButton.setOnClickListener(v -> {
            // Clears the box, so it does not keep showing a query once the trending feed is
            // loaded.
            search.setText("");
            load(PublicFeedIdentifier.trending());
        });
        bar.addView(trendingButton);
        recentButton = new Button(context);
        recentButton.setText("Recent");
        recentButton.setVisibility(recentCategoryEnabled ? View.VISIBLE : View.GONE);
        recentButton.setOnClickListener(v -> load(RECENT));
        bar.addView(recentButton);
        root.addView(bar);

        status = new TextView(context);
        status.setPadding(24, 24, 24, 24);
        root.addView(status);

        RecyclerView grid = new RecyclerView(context);
        // Two columns; GifAdapter fixes the height of each cell.
        grid.setLayoutManager(new GridLayoutManager(context, 2));
        grid.setAdapter(adapter);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The tint is applied here because setAccentTintColor may have run before any view
        // existed; then the remembered feed is loaded into the new views.
        applyTint();
        load(currentFeed);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending feed request together with the view.
        if (loading != null) {
            loading.unsubscribe();
        }
        super.onDestroyView();
    }

    private void applyTint() {
        // Does nothing before the views exist, or while the color is 0, which this fragment treats
        // as unset.
        if (trendingButton == null || accentTintColor == 0) {
            return;
        }
        trendingButton.setTextColor(accentTintColor);
        recentButton.setTextColor(accentTintColor);
        ViewCompat.setBackgroundTintList(search, ColorStateList.valueOf(accentTintColor));
    }

    private void load(FeedIdentifier feed) {
        // currentFeed is set before any other work, so results of earlier loads fail the check in
        // show and are dropped.
        currentFeed = feed;
        if (loading != null) {
            loading.unsubscribe();
        }
        // Recents come straight from preferences without a request; identity with the RECENT
        // constant selects this path.
        if (feed == RECENT) {
            show(feed, recentRepository.get().items, null);
            return;
        }
        // Empties the grid and shows the loading text while the request runs, so items of the
        // previous feed are not shown under the new one.
        adapter.setItems(feed, new ArrayList<Gfycat>());
        status.setText("Loading…");
        status.setVisibility(View.VISIBLE);
        // Waits until GfyCore has a FeedManager, then requests the feed; both outcomes are posted
        // to the main thread, and an error shows as an empty grid with error text.
        loading = GfyCore.observeFeedManager()
                .flatMap(feedManager -> feedManager.getFeed(feed))
                .subscribe(items -> mainHandler.post(() -> show(feed, items, null)),
                        error -> mainHandler.post(() -> show(feed, new ArrayList<Gfycat>(), error)));
    }

    private void show(FeedIdentifier feed, List<Gfycat> items, @Nullable Throwable error) {
        // Drops results for a feed that is no longer current, such as trending finishing after the
        // user has already searched.
        if (feed != currentFeed || status == null) {
            return;
        }
        adapter.setItems(feed, items);
        if (error != null) {
            status.setText("Could not load GIFs");
        } else if (items.isEmpty()) {
            status.setText("No GIFs found");
        }
        // The status stays visible for an error or an empty list and is hidden once items are
        // shown, so the loading text is always hidden or overwritten.
        status.setVisibility(error != null || items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onSelected(FeedIdentifier feed, Gfycat gfycat, int position) {
        if (recentCategoryEnabled) {
            RecentGifs recent = recentRepository.get();
            // Removes every earlier copy with the same id, so each item appears only once; picking
            // the item at index 5 moves it to index 0 and leaves the size unchanged.
            for (Iterator<Gfycat> it = recent.items.iterator(); it.hasNext(); ) {
                if (TextUtils.equals(it.next().getGfyId(), gfycat.getGfyId())) {
                    it.remove();
                }
            }
            recent.items.add(0, gfycat);
            // Trims from the end, where the oldest picks are, down to MAX_RECENT.
            while (recent.items.size() > MAX_RECENT) {
                recent.items.remove(recent.items.size() - 1);
            }
            // Writes the whole list back as one JSON object.
            recentRepository.put(recent);
        }
        for (OnGfycatSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onGfycatSelected(feed, gfycat, position);
        }
    }

    /** The recently picked GIFs, newest first, as stored. */
    static class RecentGifs {
        /**
         * Gson uses the field name as the JSON key, so renaming this field makes stored recents
         * unreadable.
         */
        List<Gfycat> items = new ArrayList<>();
    }

    private class GifAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Gfycat> items = new ArrayList<>();
        /**
         * The feed the current rows came from, passed on with each tap.
         */
        private FeedIdentifier feed;

        void setItems(FeedIdentifier feed, List<Gfycat> items) {
            this.feed = feed;
            // Copies the list, so later changes to the caller's list, such as onSelected editing
            // the recents, do not change the rows without a notify.
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            // Converts 120 dp to pixels with truncation; a density of 2.0 gives 240 px, and 1.5
            // gives 180 px.
            int height = (int) (120 * parent.getResources().getDisplayMetrics().density);
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // This padding is in raw pixels, unlike the dp-scaled height.
            image.setPadding(4, 4, 4, 4);
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Gfycat gfycat = items.get(position);
            ImageView image = (ImageView) holder.itemView;
            image.setContentDescription(gfycat.getTitle());
            // Prefers the smallest rendition: the 1 MB URL, then 2 MB, then 5 MB; if all three are
            // null, url stays null.
            String url = gfycat.getGif1mbUrl() != null ? gfycat.getGif1mbUrl()
                    : gfycat.getGif2mbUrl() != null ? gfycat.getGif2mbUrl() : gfycat.getGif5mbUrl();
            if (url != null) {
                Picasso.with(image.getContext()).load(url).into(image);
            } else {
                // Cancels any request still aimed at this recycled view, so an image for the item
                // it showed before cannot land in it later, then clears it.
                Picasso.with(image.getContext()).cancelRequest(image);
                image.setImageDrawable(null);
            }
            image.setOnClickListener(v -> {
                // Reads the position at tap time rather than using the bound one, because rows can
                // change after binding; NO_POSITION means the holder has no current position.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onSelected(feed, items.get(adapterPosition), adapterPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
