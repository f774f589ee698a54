/*
 * Lets the user pick an app theme and a floating-action-button colour, shows a preview of the
 * theme, and applies both by saving them and relaunching the app. onCreateView sets up the action
 * bar, loads label and key string arrays, binds the views and builds two RecyclerView adapters
 * that get this fragment as their callback. The adapters report choices through themeSelected and
 * fabColorSelected, which only hold them in selectedTheme and selectedColor. Only the okay
 * button's onClick compares those choices with storage, saves any change, logs an analytics event,
 * and then either restarts the app or just finishes the activity.
 */
package com.gartabex.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.adapter.FABColorAdapter;
import com.gartabex.android.adapter.ThemesAdapter;
import com.gartabex.android.fragment.BaseFragment;
import com.gartabex.android.interfaces.ThemePreviewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ThemePickerFragment extends BaseFragment implements ThemePreviewInterface, View.OnClickListener {

	public static String TAG = ThemePickerFragment.class.getName();

	private View themePickerView;
	private LinearLayoutManager themesRecyclerViewLayoutManager, fabRecyclerViewLayoutManager;
	private Button button_okay;

	private RecyclerView themesRecyclerView, fabRecyclerView;

	private ThemesAdapter themesAdapter;
	private FABColorAdapter fabColorAdapter;

	private ImageView themePreviewImage;

	/**
	 * Each label list is handed to its adapter together with its key list: themeList with
	 * themeKey, fabColorList with fabColorKey.
	 */
	private ArrayList<String> themeList, themeKey, fabColorList, fabColorKey;

	/**
	 * Set true in onCreateView and false in onResume; ThemesAdapter receives whatever value it has
	 * when setUpThemesListView runs.
	 */
	private boolean freshView = false;

	/**
	 * Pending choices reported by the adapters. An empty string means nothing was picked, and
	 * onClick then skips that part.
	 */
	private String selectedTheme = "";
	private String selectedColor = "";

	private ActionBar actionBar;
	private TextView actionBarTextView;

	public ThemePickerFragment() {

	}

	public static ThemePickerFragment newInstance() {
		return new ThemePickerFragment();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		freshView = true;
		setActionBar();

		// Order matters: the lists must be filled before the adapters are built, and
		// bindUiElements must find the RecyclerViews and the preview image before the setup calls
		// and the preview code below use them.
		themePickerView = inflater.inflate(R.layout.fragment_theme_picker, container, false);

		populateLists();

		bindUiElements(themePickerView);
		setUpThemesListView();
		setUpFabColorListView();

		// Shows the preview for the stored theme key, checked against each key resource string. A
		// stored key that matches none of them gets the truconnect preview.
		if(freshView) {
			if(gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_key_eclipse))) {
				themePreviewImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.dt_inbox_small));
			} else if(gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_key_daylight))) {
				themePreviewImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.lt_inbox_small));
			} else if(gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_key_textplus))) {
				themePreviewImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ct_inbox_small));
			} else if (gartaBexAPI.getStorage().getCurrentTheme().equalsIgnoreCase(getString(R.string.theme_key_halloween))) {
				themePreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.halloween_theme_inbox_small));
			} else if(gartaBexAPI.getStorage().getCurrentTheme().contentEquals(getString(R.string.theme_key_winter))){
                themePreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.winter_inbox_small));
            } else if(gartaBexAPI.getStorage().getCurrentTheme().contentEquals(getString(R.string.theme_key_valentine))){
                themePreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.valentines_inbox_preview));
            } else {
				themePreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.truconnect_inbox_small));
			}
		}

        return themePickerView;
    }

	/**
	 * Reads four string arrays from resources into new ArrayLists, so each call replaces the lists
	 * the adapters are built from.
	 */
	void populateLists() {

		String[] themeLabelsString = getResources().getStringArray(R.array.theme_labels);
		String[] themeKeysString = getResources().getStringArray(R.array.theme_keys);

		themeList = new ArrayList<String>(Arrays.asList(themeLabelsString));
		themeKey = new ArrayList<String>(Arrays.asList(themeKeysString));

		String[] fabColorLabelsString = getResources().getStringArray(R.array.fab_color_labels);
		String[] fabColorKeysString = getResources().getStringArray(R.array.fab_color_keys);

		fabColorList = new ArrayList<String>(Arrays.asList(fabColorLabelsString));
		fabColorKey = new ArrayList<String>(Arrays.asList(fabColorKeysString));

	}

	@Override
	public void onResume() {

		// Cleared before super.onResume. Both adapters are then refreshed so they redraw when the
		// fragment comes back.
		freshView = false;
		super.onResume();

		if (themesAdapter != null) {
			themesAdapter.notifyDataSetChanged();
		}
		if(fabColorAdapter != null) {
			fabColorAdapter.notifyDataSetChanged();
		}

	}

	// Bind UI Elements:
	private void bindUiElements(View view) {

		button_okay = (Button)view.findViewById(R.id.okay_button);
		button_okay.setOnClickListener(this);

		themePreviewImage = (ImageView)view.findViewById(R.id.themes_preview);

		themesRecyclerView = (RecyclerView)view.findViewById(R.id.themes_recyclerview);
		fabRecyclerView = (RecyclerView)view.findViewById(R.id.fab_recyclerview);

		// In landscape both lists scroll vertically; in portrait both scroll horizontally.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			themesRecyclerViewLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
			fabRecyclerViewLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			themesRecyclerViewLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
			fabRecyclerViewLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

		}

		themesRecyclerView.setLayoutManager(themesRecyclerViewLayoutManager);
		fabRecyclerView.setLayoutManager(fabRecyclerViewLayoutManager);

	}

	private void setUpThemesListView() {

		// The adapter receives the stored theme key, freshView, and this fragment as the
		// ThemePreviewInterface that implements themeSelected.
		themesAdapter = new ThemesAdapter(getActivity(), themeList, themeKey, gartaBexAPI.getStorage().getCurrentTheme(), freshView, this);
		themesRecyclerView.setAdapter(themesAdapter);

	}

	private void setUpFabColorListView() {

		// Unlike the theme adapter, this one is also handed gartaBexAPI along with the stored FAB
		// colour.
		fabColorAdapter = new FABColorAdapter(getActivity(), fabColorList, fabColorKey, gartaBexAPI.getStorage().getCurrentFABColor(), this, gartaBexAPI);
		fabRecyclerView.setAdapter(fabColorAdapter);

	}

	// Set ActionBar:
	private void setActionBar() {

		// Called from onCreateView before the layout is inflated. It swaps the action bar title
		// for a custom single-line view and removes the bar's elevation.
		setHasOptionsMenu(false);

		// The host must be both an AppCompatActivity and a BaseActivity, or these casts throw
		// ClassCastException.
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		((BaseActivity)activity).setHomeButtonVisibility(true, true);
		actionBar = activity.getSupportActionBar();

		LayoutInflater inflater = LayoutInflater.from(activity);
		View actionBarView = inflater.inflate(R.layout.actionbar_custom_single_line, null);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER);
		actionBar.setCustomView(actionBarView, layoutParams);

		actionBarTextView = (TextView)actionBarView.findViewById(R.id.actionbar_title);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setElevation(0);

		actionBarTextView.setText(getText(R.string.settings_enable_dark_theme));
		// Tapping the custom title navigates up to the parent activity that NavUtils finds for the
		// host.
		actionBarTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
				NavUtils.navigateUpTo(getActivity(), upIntent);
			}
		});

	}

	@Override
	public void themeSelected(String themeName) {

		// The theme list is refreshed even for an empty name. The preview and the pending choice
		// change only for a non-empty key. A non-empty key that matches nothing shows the
		// truconnect preview but is still stored in selectedTheme.
		if (themesAdapter != null) {
			themesAdapter.notifyDataSetChanged();
		}
		if(!themeName.isEmpty()) {

			if(themeName.equalsIgnoreCase(getString(R.string.theme_key_eclipse))) {
				themePreviewImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.dt_inbox_small));
			} else if (themeName.equalsIgnoreCase(getString(R.string.theme_key_daylight))) {
				themePreviewImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.lt_inbox_small));
			} else if (themeName.equalsIgnoreCase(getString(R.string.theme_key_textplus))) {
				themePreviewImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ct_inbox_small));
			} else if (themeName.equalsIgnoreCase(getString(R.string.theme_key_halloween))) {
				themePreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.halloween_theme_inbox_small));
			} else if (themeName.equalsIgnoreCase(getString(R.string.theme_key_winter))) {
				themePreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.winter_inbox_small));
			} else if (themeName.equalsIgnoreCase(getString(R.string.theme_key_valentine))) {
				themePreviewImage.setImageDrawable(getResources().getDrawable(R.drawable.valentines_inbox_preview));
			} else {
				themePreviewImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.truconnect_inbox_small));
			}

			selectedTheme = themeName;

		}

	}

	@Override
	public void fabColorSelected(String fabColor) {

		if(fabColorAdapter != null) {
			fabColorAdapter.notifyDataSetChanged();
		}
		// An empty colour key is ignored and any earlier choice stays; nothing is saved until
		// onClick.
		if(!fabColor.isEmpty()) {
			selectedColor = fabColor;
		}
	}

	@Override
	public void onClick(View v) {

		// go records that something was saved, so the colour branch does not log a second event
		// and the final plain finish is skipped.
		boolean go = false;
		if(!selectedTheme.isEmpty()) {
			// A theme equal to the stored one, ignoring case, counts as unchanged and saves
			// nothing.
			if(!selectedTheme.equalsIgnoreCase(gartaBexAPI.getStorage().getCurrentTheme())) {

				// Save the selected theme:
				gartaBexAPI.getStorage().saveCurrentTheme(selectedTheme);

				// The event carries both choices; selectedColor may still be empty here.
				HashMap<String, String> properties = new HashMap<String, String>();
				properties.put("note", selectedTheme);
				properties.put("subtype", selectedColor);
				gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("themeSelected", properties);

				// Restart the app, unless a changed colour below will restart it:
				if(selectedColor.isEmpty() || selectedColor.equalsIgnoreCase(gartaBexAPI.getStorage().getCurrentFABColor())) {
					// Finishes this activity and starts the app's launch activity in a new,
					// cleared task, so every activity is recreated after the save.
					Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

					getActivity().finish();
					startActivity(i);
				}

				go = true;

			}
		}

		// Example: the stored theme is eclipse with colour A, and the user picks daylight and
		// colour B. The theme branch saves and logs but skips its restart because B differs from
		// A. This branch then saves B, does not log again because go is true, and restarts. If
		// only B is picked, the event is logged here with note set to the empty selectedTheme.
		if(!selectedColor.isEmpty()) {
			if(!selectedColor.equalsIgnoreCase(gartaBexAPI.getStorage().getCurrentFABColor())) {

				/* Save the Color */
				gartaBexAPI.getStorage().saveNewFABColor(selectedColor);

				HashMap<String, String> properties = new HashMap<String, String>();
				properties.put("note", selectedTheme);
				properties.put("subtype", selectedColor);
				if(!go) {
					gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("themeSelected", properties);
				}

				// Restart the app:
				Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

				getActivity().finish();
				startActivity(i);

				go = true;

			}
		}

		// If nothing was picked or nothing changed, the host activity is simply closed.
		if(!go) {
			getActivity().finish();
		}

	}
}
