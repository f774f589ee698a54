/*
 * Lets the user pick a notification tone and hands the choice back to the calling activity as a
 * result. onCreateView wires the list's click handler and starts an AsyncTask. The task builds the
 * entries off the main thread: a "none" entry, the app's bundled sound and the device ringtones,
 * sorted by title. It then installs an ArrayAdapter on the main thread. A tap logs an analytics
 * event, stores the choice in the result intent and finishes the activity. onDestroyView cancels
 * the task.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.NotificationSettingsActivity;
import com.gartabex.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RingTonePickerFragment extends BaseFragment {

    /**
     * Log tag for debug and error output.
     */
    private static String TAG = "RingTonePickerFragment";
    private ListView listView;
    /**
     * Stays null until the query task finishes; before that the list has no rows, so the click
     * handler cannot run.
     */
    private ArrayAdapter<Ringtones> adapter;
    /**
     * Kept so onDestroyView can cancel the query.
     */
    private AsyncTask<Void, Void, ArrayList<Ringtones>> getRintonesTask;

    public static RingTonePickerFragment newInstance() {
        RingTonePickerFragment fragment = new RingTonePickerFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ring_tone_picker, container, false);
        listView = (ListView) view.findViewById(R.id.tone_picker_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent result = new Intent();
                HashMap<String, String> tapEvent = new HashMap<>();
                // The tone value is the entry's title, since Ringtones.toString returns its title.
                tapEvent.put("tone", adapter.getItem(position).toString());
                tapEvent.put("screenname", "ToneSelectView");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("toneSelectTap", tapEvent);
                Logger.debug(TAG, "adapter.getItem(i): " + adapter.getItem(position));
                // Titles are compared case-insensitively with the "none" label. A match sends that
                // label string as the extra; any other entry sends the Serializable Ringtones
                // object under the same key.
                if(!adapter.getItem(position).title.equalsIgnoreCase(getResources().getString(R.string.ringtone_none))) {
                    result.putExtra(NotificationSettingsActivity.RESULT_RING_TONE_URI, adapter.getItem(position));
                } else {
                    result.putExtra(NotificationSettingsActivity.RESULT_RING_TONE_URI, getResources().getString(R.string.ringtone_none));
                }
                // RESULT_OK followed by finish delivers the intent to the activity that started
                // this one.
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
        });
        queryRingtones();
        setActionBar();
        return view;
    }

    private void queryRingtones() {
        // Taken here on the main thread, since the fragment may detach while the query runs.
        final Activity activity = getActivity();
        getRintonesTask = new AsyncTask<Void, Void, ArrayList<Ringtones>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before the background work; onPostExecute dismisses it.
                showProgressDialog("");
            }

            @Override
            protected ArrayList<Ringtones> doInBackground(Void... param) {

                ArrayList<Ringtones> returnArray = new ArrayList<>();

                // The "none" entry has a null uri, so its uri field stays null.
                returnArray.add(new Ringtones(activity.getString(R.string.ringtone_none), null));
                // The bundled tone is addressed through an android.resource URI built from the
                // package name and the raw resource id.
                returnArray.add(new Ringtones(activity.getString(R.string.standard_ringtone_label), Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.notify)));

                RingtoneManager manager = new RingtoneManager(activity);
                // Restricts the cursor to ringtones only; notification and alarm sounds are not
                // listed.
                manager.setType(RingtoneManager.TYPE_RINGTONE);

                Cursor cursor = null;
                // If getCursor throws, the error is logged and the list still holds the two fixed
                // entries.
                try {
                    cursor = manager.getCursor();
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }

                if(cursor != null && cursor.getCount() > 0){
                    // isCancelled is checked on every pass so that cancel(true) ends the loop
                    // early. Entries with no Ringtone or no URI are skipped.
                    for(int x = 0; x < cursor.getCount() && !isCancelled(); ++x){
                        Ringtone elem = manager.getRingtone(x);
                        Uri uri = manager.getRingtoneUri(x);
                        if(uri != null && elem != null) {
                            returnArray.add(new Ringtones(elem.getTitle(activity), uri));
                        }
                    }
                }

                // Sorts every entry by title, ignoring case, including the two fixed ones, so they
                // are not guaranteed to come first; for example, "beep" sorts before "Chime".
                Collections.sort(returnArray, new Comparator<Ringtones>() {
                    @Override
                    public int compare(Ringtones lhs, Ringtones rhs) {
                        if(lhs == null){
                            return -1;
                        }
                        if(rhs == null) {
                            return 1;
                        }
                        return lhs.title.compareToIgnoreCase(rhs.title);
                    }
                });
                return returnArray;
            }

            @Override
            protected void onPostExecute(ArrayList<Ringtones> strings) {
                super.onPostExecute(strings);
                dismissProgressDialog();
                // ArrayAdapter shows each entry through toString, which is its title.
                adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, strings);
                listView.setAdapter(adapter);
            }
        };
        getRintonesTask.execute();
    }

    /**
     * Same custom action bar as the other fragment screens, titled for the tone picker; the host
     * must be both AppCompatActivity and BaseActivity.
     */
    private void setActionBar(){
        setHasOptionsMenu(false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        final ActionBar actionBar = activity.getSupportActionBar();
        LayoutInflater inflator = LayoutInflater.from(activity);
        View customActionBarView = inflator.inflate(R.layout.actionbar_custom_single_line, null);
        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        TextView actionBarTitleTextView = (TextView) customActionBarView.findViewById(R.id.actionbar_title);
        actionBarTitleTextView.setText(R.string.tone_picker_title);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);

        actionBarTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                // Up navigation runs only while the fragment is still attached.
                if (getActivity() != null) {
                    NavUtils.navigateUpTo(getActivity(), upIntent);
                    doBackTransition(getActivity());
                }
            }
        });
    }

    /**
     * After cancel, AsyncTask skips onPostExecute, so the adapter is never set on a view that no
     * longer exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the background query when the list it fills goes away; passing true allows the
        // worker thread to be interrupted.
        getRintonesTask.cancel(true);
    }

    /**
     * Serializable so it can travel as an intent extra. The URI is kept as a String because Uri
     * itself is not Serializable.
     */
    public static class Ringtones implements Serializable {
        public String title;
        public String uri;

        public Ringtones(String title, Uri uri) {
            this.title = title;
            // A null Uri, as used for the "none" entry, is stored as a null string.
            if(uri != null) {
                this.uri = uri.toString();
            } else {
                this.uri = null;
            }
        }

        @Override
        public String toString(){
            return title;
        }
    }
}
