/*
 * Shows a list of notification tones and hands the chosen one back to the hosting activity as its
 * result. queryRingtones builds the list on a background thread. It holds a "none" entry, tones
 * bundled as raw resources, and the device's notification tones from RingtoneManager, sorted by
 * title; onPostExecute then installs the adapter. Tapping a row logs an analytics event, previews
 * the tone, stores the selection under NotificationSettingsActivity.RESULT_TONE_URI and finishes
 * the activity. onPause cancels loading, and onResume restarts it when that cancellation happened
 * before any adapter existed. Ringtones is the serializable entry that travels in the result
 * Intent.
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

public class TonePickerFragment extends BaseFragment {

    private ListView listView;
    /**
     * Current loading task. onPause cancels it and onResume checks isCancelled() to decide whether
     * to reload.
     */
    private AsyncTask<Void, Void, ArrayList<Ringtones>> getRintonesTask;
    /**
     * Null until a load completes, so the list has no rows to tap before then. onResume uses null
     * here to detect an unfinished load.
     */
    private ArrayAdapter<Ringtones> adapter;

    public static TonePickerFragment newInstance() {
        return new TonePickerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tone_picker, container, false);
        listView = (ListView) view.findViewById(R.id.tone_picker_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                HashMap<String,String> params = new HashMap<>();
                // Ringtones.toString() returns the title, so the logged "tone" is the display
                // title.
                params.put("tone",adapter.getItem(position).toString());
                params.put("screenname","ToneSelectView");
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("toneSelectTap", params);


                // The "none" entry has a null uri, so nothing is previewed for it.
                if (adapter.getItem(position).uri != null) {
                    // getRingtone can return null for a URI it cannot resolve, hence the check
                    // before play().
                    Ringtone ringtone = RingtoneManager.getRingtone(TonePickerFragment.this.getActivity().getApplicationContext(),
                        Uri.parse(adapter.getItem(position).uri));
                    if (ringtone != null) {
                        ringtone.play();
                    }
                }

                // "None" is recognised by a case-insensitive match of the title against
                // ringtone_none. For it the extra is that plain String; otherwise it is the
                // Serializable Ringtones object. The receiver must therefore handle both types
                // under the same key.
                if (!adapter.getItem(position).title.equalsIgnoreCase(getResources().getString(R.string.ringtone_none))) {
                    result.putExtra(NotificationSettingsActivity.RESULT_TONE_URI, adapter.getItem(position));
                } else {
                    result.putExtra(NotificationSettingsActivity.RESULT_TONE_URI,
                            getResources().getString(R.string.ringtone_none));
                }
                // RESULT_OK is returned for every selection, including "none".
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
            }
        });
        queryRingtones();
        setActionBar();
        return view;
    }

    private void queryRingtones() {
        getRintonesTask = new AsyncTask<Void, Void, ArrayList<Ringtones>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Empty-message progress dialog. It is dismissed in onCancelled or onPostExecute,
                // whichever runs.
                showProgressDialog("");
            }

            @Override
            protected ArrayList<Ringtones> doInBackground(Void... voids) {
                final ArrayList<Ringtones> ringtonesList = new ArrayList<>();
                // A null Uri marks the "none" entry.
                ringtonesList.add(new Ringtones(getResources().getString(R.string.ringtone_none), null));
                // Each bundled tone is an android.resource URI built from this app's package name
                // plus the tone's raw resource id.
                ringtonesList.add(new Ringtones(getString(R.string.ringtone_bicycle_bell), Uri.
                        parse("android.resource://"+ getActivity().getPackageName() + "/" + R.raw.bicycle_bell)));
                ringtonesList.add(new Ringtones(getString(R.string.ringtone_boing), Uri.
                        parse("android.resource://"+ getActivity().getPackageName() + "/" + R.raw.boing)));
                ringtonesList.add(new Ringtones(getString(R.string.ringtone_circuitry), Uri.
                        parse("android.resource://"+ getActivity().getPackageName() + "/" + R.raw.circuitry)));
                ringtonesList.add(new Ringtones(getString(R.string.ringtone_garrison), Uri.
                        parse("android.resource://"+ getActivity().getPackageName() + "/" + R.raw.garrison)));
                ringtonesList.add(new Ringtones(getString(R.string.ringtone_gogii), Uri.
                        parse("android.resource://"+ getActivity().getPackageName() + "/" + R.raw.gogii)));
                ringtonesList.add(new Ringtones(getString(R.string.ringtone_gong), Uri.
                        parse("android.resource://"+ getActivity().getPackageName() + "/" + R.raw.gong)));
                ringtonesList.add(new Ringtones(getString(R.string.ringtone_network), Uri.
                        parse("android.resource://"+ getActivity().getPackageName() + "/" + R.raw.network)));
                ringtonesList.add(new Ringtones(getString(R.string.ringtone_sitar), Uri.
                        parse("android.resource://"+ getActivity().getPackageName() + "/" + R.raw.sitar)));
                ringtonesList.add(new Ringtones(getString(R.string.ringtone_sonar), Uri.
                        parse("android.resource://"+ getActivity().getPackageName() + "/" + R.raw.sonar)));
                ringtonesList.add(new Ringtones(getString(R.string.ringtone_xylophone), Uri.
                        parse("android.resource://"+ getActivity().getPackageName() + "/" + R.raw.xylophone)));

                // TYPE_NOTIFICATION limits the cursor to notification sounds.
                RingtoneManager rm = new RingtoneManager(getActivity());
                rm.setType(RingtoneManager.TYPE_NOTIFICATION);
                Cursor cc = null;
                // A failure here is logged and leaves cc null, so the list then holds only "none"
                // and the bundled tones.
                try {
                    cc = rm.getCursor();
                } catch (Exception e) {
                    Logger.error("TonePickerFragment", e);
                }

                if (cc != null && cc.getCount() > 0) {

                    // Index i walks the cursor positions that getRingtone(i) and getRingtoneUri(i)
                    // read. Rows where either result is null are skipped.
                    for (int i = 0; i < cc.getCount(); i++) {
                        final Ringtone ringtone = rm.getRingtone(i);
                        final Uri ringtoneUri = rm.getRingtoneUri(i);
                        if (ringtoneUri != null && ringtone != null) {
                            ringtonesList.add(new Ringtones(ringtone.getTitle(getActivity()), ringtoneUri));
                        }
                    }
                }

                // Sorts with case-sensitive String.compareTo on titles, so "none" lands in
                // alphabetical position rather than first. Uppercase sorts before lowercase, e.g.
                // "Zebra" before "apple".
                Collections.sort(ringtonesList, new Comparator<Ringtones>() {
                    @Override
                    public int compare(Ringtones lhs, Ringtones rhs) {
                        if (lhs == null) {
                            return -1;
                        } else if (rhs == null) {
                            return 1;
                        }
                        return lhs.title.compareTo(rhs.title);
                    }
                });
                return ringtonesList;
            }

            @Override
            protected void onCancelled(ArrayList<Ringtones> ringtones) {
                super.onCancelled(ringtones);
                dismissProgressDialog();
            }

            @Override
            protected void onPostExecute(ArrayList<Ringtones> ringtones) {
                super.onPostExecute(ringtones);
                dismissProgressDialog();
                // ArrayAdapter fills each simple_list_item row from toString(), i.e. the title.
                adapter = new ArrayAdapter<Ringtones>(getActivity(), R.layout.simple_list_item, ringtones);
                listView.setAdapter(adapter);
            }
        };
        getRintonesTask.execute();
    }

    private void setActionBar() {
        // Menu items are disabled, and the custom view replaces the default title.
        setHasOptionsMenu(false);
        // The host must be both an AppCompatActivity and a BaseActivity, or these casts throw
        // ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = activity.getSupportActionBar();
        View mActionBarView = LayoutInflater.from(activity).inflate(R.layout.actionbar_custom_single_line, null);
        actionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
            ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
        TextView titleTv = (TextView) mActionBarView.findViewById(R.id.actionbar_title);
        titleTv.setText(R.string.title_activity_tone_picker);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(0);
        // Tapping the title navigates up to the parent activity declared for the host, then plays
        // the back transition.
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());

                if (getActivity() != null) {
                    NavUtils.navigateUpTo(getActivity(), upIntent);
                    doBackTransition(getActivity());
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) may interrupt the background thread, and onCancelled then runs in place of
        // onPostExecute.
        getRintonesTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Trace: a pause during loading cancels the task with adapter still null, so the next
        // resume reloads. A finished load, or the first resume while the task is still running,
        // does not restart it.
        if (adapter == null && getRintonesTask != null && getRintonesTask.isCancelled()) {
            queryRingtones();
        }
    }

    /**
     * Serializable so a selected entry can be put into the result Intent as an extra.
     */
    public static class Ringtones implements Serializable {

        public String title;
        /**
         * Held as the URI's string form, which keeps the class Serializable. It is null for the
         * "none" entry.
         */
        public String uri;

        public Ringtones(final String _title, final Uri _uri) {
            this.title = _title;
            if (_uri != null) {
                this.uri = _uri.toString();
            } else {
                this.uri = null;
            }
        }

        /**
         * Supplies the row text in the adapter and the "tone" analytics value.
         */
        @Override public String toString() {
            return title;
        }
    }
}
