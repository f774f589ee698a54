/*
 * Shows a title-less dialog with two buttons for choosing how a new group message is composed.
 * Each button logs an analytics event with the same screen name when the analytics chain is
 * available, dismisses the dialog, and starts its compose screen. One button opens ComposeActivity
 * and the other opens GroupComposeActivity.
 */
package com.gartabex.android.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.GroupComposeActivity;
import com.gartabex.npi.GartaBexAPI;

import java.util.HashMap;

/**
 * Dialog for displaying options for creating SMS groupChat. User can chose the group-type
 *
 */
public class GroupTypeChooserFragment extends DialogFragment {

    public static String TAG = "GroupTypeChooserFragment";

    // view variables
    private Button groupBlastButton;
    private Button replyAllGroupsButton;

    // dialog instance
    private Dialog dialog;

    // api
    private GartaBexAPI gartaBexAPI;


    /**
     * creates a new instance
     */
    public static GroupTypeChooserFragment newInstance() {
        return new GroupTypeChooserFragment();
    }


    /* ***************************************************
    * ************ override section
    * ***************************************************/
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fetched from the application each time the dialog is built. A null value only skips
        // analytics; navigation still works.
        gartaBexAPI = (((GartaBexApplication) getContext().getApplicationContext()).getGartaBexAPI());

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_group_type_chooser);

        groupBlastButton = (Button) dialog.findViewById(R.id.group_blast_button);
        groupBlastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //log event
                if (gartaBexAPI != null && gartaBexAPI.getNpAnalyticsManager() != null  && gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper() != null) {
                    HashMap<String, String> analyticMap = new HashMap<String, String>();
                    analyticMap.put("screenname", "selectGroupType");
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("groupBlastTap", analyticMap);
                }

                // perform event
                dialog.dismiss();
                // The dialog is dismissed before the activity starts, so it is not left open
                // behind the compose screen. The intent uses the fragment's context.
                startActivity(new Intent(getContext(), ComposeActivity.class));
            }
        });

        replyAllGroupsButton = (Button) dialog.findViewById(R.id.reply_all_group_button);
        replyAllGroupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //log event
                if (gartaBexAPI != null && gartaBexAPI.getNpAnalyticsManager() != null  && gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper() != null) {
                    HashMap<String, String> analyticMap = new HashMap<String, String>();
                    analyticMap.put("screenname", "selectGroupType");
                    // Same screen name as the other button; only the event name tells the two taps
                    // apart.
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("groupMmsTap", analyticMap);
                }

                // perform event
                dialog.dismiss();
                startActivity(new Intent(getContext(), GroupComposeActivity.class));
            }
        });

        return dialog;
    }
}
