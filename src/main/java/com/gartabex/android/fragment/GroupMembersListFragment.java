/*
 * Shows a title-less dialog listing the contact methods of one conversation's group members,
 * sorted by the group MMS wrapper against the user service. The caller hands in the conversation
 * through setConversation before the dialog is shown. onSaveInstanceState keeps only its id, and
 * onCreateDialog looks the conversation up again through the message service when the fragment is
 * recreated without one. Tapping a member opens ProfileActivity at once if calling permissions are
 * held. Otherwise the fragment stores a PermissionsUtil callback for that member and requests the
 * permissions, and EasyPermissions results are forwarded to that stored callback.
 */
package com.gartabex.android.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.ProfileActivity;
import com.gartabex.android.adapter.GroupMembersListAdapter;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class GroupMembersListFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * The key is prefixed with the class's simple name, and the bundle holds only the conversation
     * id under it.
     */
    private static final String STATE_CONVERSATION_ID = GroupMembersListFragment.class.getSimpleName() + ".STATE_CONVERSATION_ID";

    public static String TAG = "GroupMembersListFragment";

    // external
    private RecyclerView groupMembersList;
    private TextView dismissView;
    private Dialog dialog;

    // internal
    private Conversation conversation;
    private GartaBexAPI gartaBexAPI;
    /**
     * Replaced on each tap made without permissions, so only the latest tapped member's callback
     * gets the grant or denial. It stays null until the first such tap and is not saved in the
     * instance state.
     */
    private PermissionsUtil.ProfileContactMethodPermissionCallback profileContactMethodPermissionCallback;
    /**
     * Request code handed to EasyPermissions; results come back through onRequestPermissionsResult
     * below.
     */
    private static final int PERMISSION_REQUEST = 1338;


    public static GroupMembersListFragment newInstance() {
        return new GroupMembersListFragment();
    }

    /* *******************  conversation setters */
    public void setConversation(Conversation conversation) {
        // A null argument is only logged, so any conversation set earlier is kept rather than
        // cleared.
        if (conversation != null) {
            this.conversation = conversation;
        } else {
            Logger.debug(TAG, "setConversation -- conversation is null");
        }
    }


    /* *******************  lifecycle section override */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // grab api reference
        gartaBexAPI = (((GartaBexApplication) getContext().getApplicationContext()).getGartaBexAPI());

        // restore previous conversation id
        restorePreviousLoadedConversation(savedInstanceState);

        // The dialog is built by hand without a title bar, so the layout supplies its own dismiss
        // text instead of dialog buttons.
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_group_members);

        groupMembersList = (RecyclerView) dialog.findViewById(R.id.group_members_recycler_view);
        groupMembersList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Starts empty so the size check below sees 0 whenever any precondition fails: no API, no
        // user service or wrapper, no conversation, or an empty contact-method list.
        List<ContactMethod> recipientsList = new ArrayList<ContactMethod>();
        if (gartaBexAPI != null && gartaBexAPI.getUserService() != null
                && gartaBexAPI.getGroupMMSWrapper() != null
                && conversation != null && conversation.getContactMethods() != null
                && conversation.getContactMethods().size() > 0) {

            recipientsList = gartaBexAPI.getGroupMMSWrapper()
                    .getSortedRecipientContactMethodList(gartaBexAPI.getUserService(), conversation.getContactMethods());
        }

        if (gartaBexAPI != null) {
            // The null check also covers a null result from the wrapper. With no recipients no
            // adapter is set, and the dialog shows an empty list that can still be dismissed.
            if (recipientsList != null && recipientsList.size() > 0) {
                GroupMembersListAdapter membersListAdapter =
                        new GroupMembersListAdapter(gartaBexAPI, getActivity(),
                                recipientsList,
                                new GroupMembersListAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(RecyclerView.ViewHolder view, final int position, final ContactMethod contactMethod) {
                                        // Permissions are checked on every tap, so a grant made
                                        // after the dialog opened takes effect on the next tap.
                                        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CALLING_PERMISSIONS)) {
                                            navigatesToContactProfile(contactMethod);
                                        } else {
                                            // Stored before the request is made, so
                                            // onPermissionsGranted and onPermissionsDenied can
                                            // reach it when EasyPermissions reports back.
                                            profileContactMethodPermissionCallback = new PermissionsUtil.ProfileContactMethodPermissionCallback(getActivity(), contactMethod, false);

                                            // EasyPermissions shows the rationale title and
                                            // message, then reports through
                                            // onRequestPermissionsResult.
                                            EasyPermissions.requestPermissions(GroupMembersListFragment.this, getString(R.string.calling_audio_permission_dialog_title),
                                                    getString(R.string.calling_audio_permission_dialog_message), PERMISSION_REQUEST, PermissionsUtil.CALLING_PERMISSIONS);

                                        }
                                    }
                                });

                groupMembersList.setAdapter(membersListAdapter);
            }
        }

        dismissView = (TextView) dialog.findViewById(R.id.dismiss_text_view);
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a conversation nothing is written, so on restore the key is missing and
        // conversation stays null.
        if (conversation != null) {
            outState.putString(STATE_CONVERSATION_ID, conversation.getId());
        }
    }

    /* *******************  assist methods */
    private void restorePreviousLoadedConversation(Bundle savedInstanceState) {
        // Restores only when no conversation was set before the dialog was built. It relies on
        // gartaBexAPI already being assigned in onCreateDialog. A missing or empty id leaves
        // conversation null.
        if (savedInstanceState != null && conversation == null && savedInstanceState.containsKey(STATE_CONVERSATION_ID)) {
            String conversationID = savedInstanceState.getString(STATE_CONVERSATION_ID);
            if (!TextUtils.isEmpty(conversationID) && gartaBexAPI != null) {
                conversation = gartaBexAPI.getMessageService().findConversationById(conversationID);
            }
        }
    }

    /**
     * Picks one extra by priority: the device contact's lookup key first, then the persona's JID
     * address, else the whole ContactMethod. For example, a member with both a contact and a
     * persona gets only the contact id. A null contact method starts nothing.
     */
    private void navigatesToContactProfile(ContactMethod contactMethod) {
        if (contactMethod != null) {
            Intent intentProfileActivity = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
            if (contactMethod.getContact() != null) {
                intentProfileActivity.putExtra("com.gartabex.android.CONTACT_ID", contactMethod.getContact().getContactLookupKey());
            } else if (contactMethod.getPersona() != null) {
                intentProfileActivity.putExtra("com.gartabex.android.INTENT_EXTRA_PERSONA_KEY", contactMethod.getPersona().getJidContactMethod().getAddress());
            } else {
                intentProfileActivity.putExtra("com.gartabex.android.INTENT_EXTRA_CONTACTMETHOD", contactMethod);
            }
            startActivity(intentProfileActivity);
        }
    }

    /* *******************  permission callbacks */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Calls super first, then lets EasyPermissions dispatch to onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // After recreation the callback field is null, so a result that arrives then is dropped
        // here and in onPermissionsDenied.
        if (profileContactMethodPermissionCallback != null) {
            profileContactMethodPermissionCallback.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (profileContactMethodPermissionCallback != null) {
            profileContactMethodPermissionCallback.onPermissionsDenied(requestCode, perms);
        }
    }
}
