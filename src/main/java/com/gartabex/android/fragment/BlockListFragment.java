/*
 * Shows the contact methods that the blocking service reports as blocked, sorted by display
 * string, in a RecyclerView under a title giving the count against a configured limit, and runs
 * unblocking through a confirmation dialog. Tapping unblock in the adapter stores that contact's
 * jid in unBlockedContactAddress and opens the dialog. A positive answer hands that contact method
 * to the blocking service, and a negative answer drops it. The fragment registers with the
 * blocking service in onCreate and unregisters in onDestroy. The success callback clears the
 * pending jid and rebuilds the list, and a pending jid survives recreation through the saved
 * instance state.
 */
package com.gartabex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.adapter.BlockedContactsListAdapter;
import com.gartabex.android.interfaces.BlockListAdapterInterface;
import com.gartabex.android.interfaces.BlockingCustomDialogFragmentInterface;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Persona;
import com.gartabex.util.JidUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BlockListFragment extends BaseBlockingFragment implements BlockingCustomDialogFragmentInterface, BlockListAdapterInterface {

    public static String TAG = "BlockListFragment";

    private RecyclerView blockedContactListView;
    private BlockedContactsListAdapter blockedContactsListAdapter;
    /**
     * Rebuilt in place under its own lock by buildBlockingContactMethodList, and the same instance
     * goes to the adapter on every refresh. The comparator below accepts null entries, so nothing
     * here drops them.
     */
    private List<ContactMethod> blockedContactMethodList = Collections.synchronizedList(new ArrayList<ContactMethod>());
    private TextView blockedMethodContactsTitleTextView;

    /**
     * Jid of the contact method waiting for unblock confirmation; empty means none is pending. It
     * is set in onUnBlockPressed and read in onPositiveClicked. It is reset to empty after either
     * dialog answer, after unblock success and in onDestroy.
     */
    private String unBlockedContactAddress = "";

    private static final String ARG_UNBLOCK_CONTACT_METHOD_ADDRESS = "com.android.gartabex.ARG_UNBLOCK_CONTACT_METHOD_ADDRESS ";


    /**
     * Factory constructor for the {@link BlockListFragment}.
     *
     * @return A fully configured {@link BlockListFragment}.
     */
    public static BlockListFragment newInstance() {
        final BlockListFragment fragment = new BlockListFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpActionBar((AppCompatActivity) getActivity());

        // Created once per fragment instance, before any view exists; bindUIElements attaches this
        // same adapter to each new RecyclerView, so it outlives view recreation.
        blockedContactsListAdapter = new BlockedContactsListAdapter(getActivity(), gartaBexAPI, this);

        // Paired with unRegisterBlockingListener in onDestroy, so registration lasts for the whole
        // fragment lifetime, not just while a view exists.
        gartaBexAPI.getBlockingService().registerBlockingListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_list, container, false);
        // Restoring must come before refreshView so a pending unblock jid from saved state is back
        // in the field; restoreInstance also removes the key from the bundle once read.
        restoreInstance(savedInstanceState);
        bindUIElements(view);
        refreshView();
        return view;
    }

    private void bindUIElements(View fragmentView) {
        blockedMethodContactsTitleTextView = (TextView) fragmentView.findViewById(R.id.blocked_contacts_title_textview);
        blockedContactListView = (RecyclerView) fragmentView.findViewById(R.id.blocked_contact_list);
        blockedContactListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        blockedContactListView.setAdapter(blockedContactsListAdapter);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Removed rows animate out over 1000 ms instead of the default duration.
        itemAnimator.setRemoveDuration(1000);
        blockedContactListView.setItemAnimator(itemAnimator);
    }

    private void refreshView() {
        buildBlockingContactMethodList();
        // Refreshing the list first keeps the count current; with 3 blocked entries and a
        // configured maximum of 50, the format string receives 3 and 50.
        blockedMethodContactsTitleTextView.setText(getString(R.string.blocked_contacts_method_list_count_text, blockedContactMethodList.size(), gartaBexAPI.getFirebaseConfigService().getBlockingMaxContactMethods()));
        blockedContactsListAdapter.swapBlockList(blockedContactMethodList);
    }

    private void buildBlockingContactMethodList() {
        // A synchronizedList wrapper locks on itself, so holding its monitor across clear, fill
        // and sort keeps other synchronized users from seeing a half-built or unsorted list.
        synchronized (blockedContactMethodList) {
            blockedContactMethodList.clear();
            for (String jid : gartaBexAPI.getBlockingService().getBlockedContatMethodList()) {
                // Each jid from the service's list is checked again with isContactMethodBlocked,
                // and only jids that pass are looked up and added.
                if (gartaBexAPI.getBlockingService().isContactMethodBlocked(jid)) {
                    blockedContactMethodList.add(gartaBexAPI.getContactsService().getContactMethodByJid(jid));
                }
            }
            // sort list
            Collections.sort(blockedContactMethodList, new Comparator<ContactMethod>() {
                @Override
                public int compare(ContactMethod o1, ContactMethod o2) {
                    if (o1 == null) {
                        return (o2 == null) ? 0 : 1;
                    }
                    if (o2 == null) {
                        return -1;
                    }
                    String displayString1 = o1.getDisplayString();
                    String displayString2 = o2.getDisplayString();
                    if (displayString1 == null) {
                        return (displayString2 == null) ? 0 : 1;
                    }
                    return (displayString2 == null) ? -1 : displayString1.compareToIgnoreCase(displayString2);
                }
            });
        }
    }


    /**
     * A null bundle, as on first creation, leaves the pending jid at its empty default.
     */
    private void restoreInstance(final Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey(ARG_UNBLOCK_CONTACT_METHOD_ADDRESS)) {
                unBlockedContactAddress = bundle.getString(ARG_UNBLOCK_CONTACT_METHOD_ADDRESS);
                bundle.remove(ARG_UNBLOCK_CONTACT_METHOD_ADDRESS);
            }
        }
    }

    private void setUpActionBar(AppCompatActivity appCompatActivity) {
        this.setHasOptionsMenu(false);
        ((BaseActivity) appCompatActivity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = appCompatActivity.getSupportActionBar();

        // The custom action bar view keeps its own size and is pinned to the right edge,
        // vertically centred.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        View actionBarRoot = getActivity().getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        setActionBarTexts(actionBarRoot);
        actionBar.setCustomView(actionBarRoot, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);

        View backArrow = actionBarRoot.findViewById(R.id.action_bar_extended_back);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom back view performs Up navigation to the activity's declared parent,
                // then plays the closing slide animation in place of the default transition.
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                NavUtils.navigateUpTo(getActivity(), upIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_close, R.anim.slide_out_close);

            }
        });
    }

    private void setActionBarTexts(View root) {
        if (root == null) return;

        TextView textView = (TextView) root.findViewById(R.id.actionbar_title);
        textView.setText(getResources().getString(R.string.blocked_contacts_text));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty jid is saved, so after recreation restoreInstance finds no key and the
        // field keeps its empty default when nothing was pending.
        if (!TextUtils.isEmpty(unBlockedContactAddress)) {
            outState.putString(ARG_UNBLOCK_CONTACT_METHOD_ADDRESS, unBlockedContactAddress);
        }
    }

    @Override
    protected String getScreenName() {
        return "BlockList";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gartaBexAPI.getBlockingService().unRegisterBlockingListener(this);

        unBlockedContactAddress = "";
    }

    @Override
    public void onUnBlockPressed(int adapterPosition, ContactMethod contactMethod) {
        showBlockingDialog(TAG_DIALOG_UNBLOCKING_CONFIRMATION);
        // The jid is kept so onPositiveClicked can look the contact method up again once the user
        // confirms.
        unBlockedContactAddress = JidUtil.getJid(contactMethod);

        HashMap<String, String> map = new HashMap<>();
        map.put("screenname", getScreenName());
        // The other party's jid goes into the analytics event only when getJidType returns 0;
        // otherwise the event carries just the screen name.
        if (JidUtil.getJidType(unBlockedContactAddress) == 0) {
            map.put("otherjid", unBlockedContactAddress);
        }
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(UNBLOCK_TAPPED_EVENT_NAME, map);
    }

    @Override
    public void onPositiveClicked(BlockingCustomDialogFragment dialogFragment, int dialogId) {
        super.onPositiveClicked(dialogFragment, dialogId);
        // Looks up the contact method for the pending jid and passes it in a one-element list,
        // with the current persona and false as the third argument, to blockContactMethods.
        Persona persona = gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona();
        ArrayList<ContactMethod> contactMethods = new ArrayList<>();
        contactMethods.add(gartaBexAPI.getContactsService().getContactMethodByJid(unBlockedContactAddress));
        gartaBexAPI.getBlockingService().blockContactMethods(contactMethods, persona, false);

        // Cleared right after the request is made, before any success callback, which clears it
        // again and refreshes the list.
        unBlockedContactAddress = "";
    }

    @Override
    public void onNegativeClicked(BlockingCustomDialogFragment dialogFragment, int dialogId) {
        super.onNegativeClicked(dialogFragment, dialogId);

        unBlockedContactAddress = "";
    }

    @Override
    public void onUnblockingContactMethodSuccess() {
        super.onUnblockingContactMethodSuccess();

        unBlockedContactAddress = "";
        // Rebuilds the list from the blocking service so the unblocked entry drops out and the
        // title count updates.
        refreshView();
    }
}
