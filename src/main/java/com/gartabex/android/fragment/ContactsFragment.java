/*
 * Shows the address-book contact list and a favorites grid in one fragment, and switches between
 * them with two radio buttons and the contactsIndex field. Lists from the contacts service arrive
 * through the overridden callbacks onContactsLoaded, onContactsUpdated, onFavoritesContactsLoaded
 * and onFrequentPeopleLoaded. These push the lists into ContactListAdapter or
 * FavoritesCardViewAdapter, then call showNativeContacts or showFavorites to choose between each
 * list and its empty screen. onCreate builds the contact adapter and starts a load, and
 * onCreateView binds views on top of that adapter. Calls and profile taps go through
 * EasyPermissions, and a pending target waits in a field until the result comes back.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.ContactsAddFavoritesActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.FindUserActivity;
import com.gartabex.android.activity.ProfileActivity;
import com.gartabex.android.activity.VerificationsActivity;
import com.gartabex.android.adapter.ContactListAdapter;
import com.gartabex.android.adapter.FavoritesCardViewAdapter;
import com.gartabex.android.interfaces.ContactListInterface;
import com.gartabex.android.interfaces.HomeInterface;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TptnUtil;
import com.gartabex.android.view.CustomLinearLayoutManager;
import com.gartabex.android.view.SpacesItemDecoration;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.Matchable;
import com.gartabex.data.User;
import com.gartabex.data.Verification;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.voice.CallingService;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ContactsFragment extends BaseFragment
        implements HomeInterface, EasyPermissions.PermissionCallbacks {

    /**
     * Bundle keys. The first two carry contactsIndex and isSearching across recreation, and the
     * next two carry the favorites adapter's two lists. CURRENT_VISIBLE_LIST serves both as a
     * newInstance argument and as a saved-state key, with 0 meaning the contact list and any other
     * value the favorites list.
     */
    private static final String ARG_FILTER_GARTABEX = "com.gartabex.android.activity.ARG_FILTER_GARTABEX";
    private static final String ARG_IS_SEARCHING = "com.gartabex.android.activity.ARG_IS_SEARCHING";
    private static final String MOST_CONTACTED_LIST_BUNDLE = "com.gartabex.android.MOST_CONTACTED_LIST_BUNDLE";
    private static final String FAVORITES_LIST_BUNDLE = "com.gartabex.android.FAVORITES_LIST_BUNDLE";
    private static final String CURRENT_VISIBLE_LIST = "com.gartabex.android.CURRENT_VISIBLE_LIST";
    /**
     * Each of these request codes is different, so onRequestPermissionsResult and the
     * EasyPermissions callbacks can tell apart the contacts prompt, the call prompt and the
     * profile-tap prompt.
     */
    private static final int PERMISSION_REQUEST = 1337;
    private static final int PERMISSION_CALL_REQUEST = 1338;
    private static final int PERMISSION_REQUEST_PROFILE = 1339;

    private final String TAG = ContactsFragment.class.getSimpleName();

    private View contactsView, viewRoot;
    private ViewFlipper contactViewFlipper;
    private View listBottomHook;
    /**
     * The All button sets 0 and the Favorites button sets 2. Several branches also test 1. The
     * value is saved and restored under ARG_FILTER_GARTABEX.
     */
    private int contactsIndex = 0;
    private ContactListAdapter contactsAdapter;
    private RecyclerView stickyContactList;
    private boolean isSearching;

    private SearchView searchView;
    private int previousVisibleElement = 0;
    private View emptyContactsView;
    private ImageView emptyNativeContactsImageView;
    private View regularContactsGradient;
    private View favoritesContactsGradient;
    private ImageView emptyFavoritesContactImageView;
    private View emptyFavoriteView;

    /**
     * analyticsEventHashMap goes, unchanged, with favorite message and call taps.
     * analyticEventHashMap gets a screenname entry in onCreateView and goes with the search and
     * All-filter taps.
     */
    private HashMap<String, String> analyticsEventHashMap = new HashMap<String, String>();
    private HashMap<String, String> analyticEventHashMap = new HashMap<String, String>();
    private RadioButton buttonFilterFavoritesOnly;

    private LinearLayout favoritesRootView;
    private LinearLayout contactsRootView;
    private GridLayoutManager favoritesRecyclerViewLayoutManager;
    private RecyclerView favoriteRecyclerView;
    private FavoritesCardViewAdapter favoriteAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The contact-list scroll listener recomputes this flag. It only changes once the list has
     * children laid out, and from then on it is true exactly when the first visible row is
     * position 0.
     */
    private boolean enableSwipeRefresh = false;
    private Snackbar previousSnackBar;
    private ContactListInterface parent;
    private String tptnPhoneNumber = null;
    /**
     * Holds a contact tapped while calling permissions were missing. For
     * PERMISSION_REQUEST_PROFILE, onPermissionsGranted and onPermissionsDenied both open this
     * contact's profile.
     */
    private Contact contactNavigateTo;
    /**
     * Holds the call target captured when calling permissions were missing. onPermissionsGranted
     * replays it for PERMISSION_CALL_REQUEST.
     */
    private PermissionsUtil.CallingPermissionCallback permissionCallback;

    /**
     * Places the call at once only when calling permissions are held and
     * TptnUtil.checkIfTptnIsNeeded returns false for this address type; if it returns true, the
     * NEEDS_TPTN dialog is shown instead. Without permissions, the arguments are stored in
     * permissionCallback and a prompt is raised. The call then happens later from
     * onPermissionsGranted, not from here.
     */
    private void makeCallWithPermissions(String address, CallingService.CallAddressType type, String displayString) {
        if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CALLING_PERMISSIONS)) {
            if (!TptnUtil.checkIfTptnIsNeeded(type, gartaBexAPI)) {
                gartaBexAPI.getCallingService().makeCall(address, type, displayString);
            } else {
                showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            }
        } else {
            permissionCallback = new PermissionsUtil.CallingPermissionCallback(getContext(), gartaBexAPI, address, type, displayString);
            EasyPermissions.requestPermissions(this,
                    getString(R.string.calling_audio_permission_dialog_message),
                    PERMISSION_CALL_REQUEST, PermissionsUtil.CALLING_PERMISSIONS);
        }
    }

    /**
     * The int is stored under CURRENT_VISIBLE_LIST. restoreVisibility reads it only when there is
     * no saved value. A value of 0 shows the contact list; any other value checks the favorites
     * button and shows the favorites list.
     */
    public static ContactsFragment newInstance(int contactsList) {
        ContactsFragment result = new ContactsFragment();
        Bundle args = new Bundle();
        args.putInt(CURRENT_VISIBLE_LIST, contactsList);
        result.setArguments(args);
        return result;
    }

    /**
     * Finds the target for the scroll callbacks: the host activity is tried first, then the parent
     * fragment. If neither implements ContactListInterface, attaching throws. Both scroll
     * listeners call parent without a null check, so this lookup must succeed before any list can
     * scroll.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ContactListInterface) {
            this.parent = (ContactListInterface) activity;
        } else if (getParentFragment() instanceof ContactListInterface){
            this.parent = (ContactListInterface) getParentFragment();
        } else {
            throw new ClassCastException(
                    "The parent of this class has to implement the interface ContactListInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Runs before the user check, so the fragment asks for an options menu even when the rest
        // of onCreate is skipped.
        setHasOptionsMenu(true);
        // When isUserMissing is true, contactsAdapter stays null and no load starts. onCreateView
        // checks the same condition and returns only the inflated layout.
        if (isUserMissing()) {
            return;
        }

        // Restore saved state
        if (savedInstance != null) {
            isSearching = savedInstance.getBoolean(ARG_IS_SEARCHING);
            contactsIndex = savedInstance.getInt(ARG_FILTER_GARTABEX);
        }

        // Initialize adapters and handlers
        contactsAdapter = new ContactListAdapter(getActivity(), gartaBexAPI);
        // Dialog requests raised by the adapter are delivered to showDialog on the main thread.
        // The subscription is handed to addToDisposables.
        addToDisposables(contactsAdapter.getShowDialogObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showDialog));
        // Passes false here, while the swipe-to-refresh handler passes true to force a reload.
        gartaBexAPI.getContactsService().getContacts(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests both the favorites list and the most-contacted list on every resume, whichever
        // list is currently on screen.
        gartaBexAPI.getContactsService().getFavoriteContactMethods();
        gartaBexAPI.getContactsService().getFrequentContactedPeople();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The search item only logs an analytics event. The add item opens the system
        // insert-contact screen. Both fall through to the superclass, and its return value is
        // returned.
        if (item.getItemId() == R.id.menu_search) {
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                    "contactSearchTap", analyticEventHashMap);

        } else if (item.getItemId() == R.id.menu_add_contacts) {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            // This extra asks the contacts app to come back here once the new contact is saved.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

            // If no app handles ACTION_INSERT, startActivity throws. The error is logged and a
            // toast is shown instead.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.error(TAG+" Cannot save contact to the addressbook", e);
                Toast.makeText(getActivity(),getResources().getString(R.string.no_addressbook_app), Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.fragment_contacts, container, false);

        // In this case none of the view fields are assigned and no listeners are bound.
        if (isUserMissing()) {
            return viewRoot;
        }

        analyticEventHashMap.put("screenname", "Contacts");

        contactsRootView = (LinearLayout) viewRoot.findViewById(R.id.contacts_root_view);
        favoritesRootView = (LinearLayout) viewRoot.findViewById(R.id.favorites_root_view);
        contactsView = viewRoot.findViewById(R.id.contacts_list);

        // Must run after viewRoot is inflated, because it looks up the empty-screen views from it.
        // It must also run before showNativeContacts or showFavorites, which change the visibility
        // of those views.
        setUpEmptyScreens();

        // Get views
        contactViewFlipper = (ViewFlipper) viewRoot.findViewById(R.id.header_viewFlipper);

        // Initialize UI Elements
        listBottomHook = viewRoot.findViewById(R.id.list_bottom_hook);

        stickyContactList = (RecyclerView) viewRoot.findViewById(R.id.list);
        stickyContactList.setLayoutManager(new CustomLinearLayoutManager(getActivity()));
        // A tap opens the profile directly when calling permissions are held. Otherwise the
        // contact is stored in contactNavigateTo and a PERMISSION_REQUEST_PROFILE prompt is
        // raised. The permission callbacks open the profile whether the user grants or denies. A
        // null item from the filtered adapter only shows a toast.
        contactsAdapter.setOnClickListener(new ContactListAdapter.OnContactClickListener() {
            @Override
            public void onContactClicked(int position) {
                // get the contact from the adapter, so it takes into account any
                // applied filtering
                final Contact selectedContact = contactsAdapter.getItem(position);
                if (selectedContact != null) {

                    if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CALLING_PERMISSIONS)) {
                        navigateToContact(selectedContact);
                    } else {
                        contactNavigateTo = selectedContact;
                        EasyPermissions.requestPermissions(ContactsFragment.this,
                                getString(R.string.calling_audio_permission_dialog_title),
                                getString(R.string.calling_audio_permission_dialog_message),
                                PERMISSION_REQUEST_PROFILE, PermissionsUtil.CALLING_PERMISSIONS);
                    }

                } else {
                    Toast.makeText(getActivity(), getResources().
                            getString(R.string.invalid_contact_selected), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The matching removal is in onDestroyView, and the next onCreateView adds the listener
        // again.
        stickyContactList.addOnScrollListener(contactsOnScrollListneer);

        stickyContactList.setAdapter(contactsAdapter);

        // List filtering controls: Show All
        RadioButton buttonFilterAll = (RadioButton) viewRoot.findViewById(R.id.button_filter_all);
        // performClick runs before this button's listener is set. It therefore only checks the
        // button, with no analytics event, reload or flipper change.
        buttonFilterAll.performClick();
        buttonFilterAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                        "contactAllTap", analyticEventHashMap);

                // A repeat tap while contactsIndex is already 0 skips the reload, flipper step and
                // scroll. It still makes the contact root visible and hides the favorites root.
                if (contactsIndex != 0) {
                    gartaBexAPI.getContactsService().getContacts(false);
                    // showPrevious moves the header flipper back one child. It runs only when
                    // leaving a non-zero index.
                    contactViewFlipper.showPrevious();
                    contactsIndex = 0;
                    checkIfScrollbarNeeded();
                    // The scroll to the top is posted so that it runs after the list has processed
                    // the pending reload and layout.
                    stickyContactList.post(new Runnable() {
                        @Override
                        public void run() {
                            stickyContactList.smoothScrollToPosition(0);
                        }
                    });
                    showNativeContacts();
                }
                contactsRootView.setVisibility(View.VISIBLE);
                favoritesRootView.setVisibility(View.GONE);
            }
        });

        buttonFilterFavoritesOnly = (RadioButton) viewRoot.findViewById(R.id.button_filter_favorites);
        buttonFilterFavoritesOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the All button, this logs no analytics event and leaves the header
                // flipper as it is. A repeat tap on favorites does nothing.
                if (contactsIndex != 2) {
                    contactsIndex = 2;
                    showFavorites();
                }
            }
        });

        // Applies the index restored in onCreate. Index 2 matches neither branch, so its screen is
        // set by restoreVisibility and the later favorites callbacks.
        if (contactsIndex == 0) {
            showNativeContacts();
        } else if (contactsIndex == 1) {
            showFavorites();
        }
        checkIfScrollbarNeeded();

        // The order matters. bindFavoritesUi creates the favorites RecyclerView;
        // setUpStickerFavoriteStickerView then gives it an adapter, and attachSwipeDelete hooks
        // into it. restoreVisibility uses buttonFilterFavoritesOnly, which was bound above.
        bindFavoritesUi(viewRoot);
        setUpStickerFavoriteStickerView(savedInstanceState);
        attachSwipeDelete();

        restoreVisibility(savedInstanceState);
        // bindSwipeToRefresh must come before setUpSwipeToRefresh, because the second one
        // dereferences swipeRefreshLayout.
        bindSwipeToRefresh(viewRoot);
        setUpSwipeToRefresh();
        return viewRoot;
    }

    /**
     * Colors the refresh spinner with four resource colors. Its background comes from the theme's
     * swipe_background attribute, or white when the theme does not set it.
     */
    private void setUpSwipeToRefresh() {

        int [] colors = new int[4];
        colors[0] = getResources().getColor(R.color.next_plus_accent);
        colors[1] = getResources().getColor(R.color.next_plus_color);
        colors[2] = getResources().getColor(R.color.credit_page_product_title_divider);
        colors[3] = getResources().getColor(R.color.entitlement_page_product_content_background);

        int[] attrs = new int[] {
                R.attr.swipe_background,
        };

        // The TypedArray is built from a one-element attribute array, so index 0 is
        // swipe_background. It is recycled at the end, after the color has been read.
        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
        int swipeBackgroundColor = ta.getColor(0, getResources().getColor(android.R.color.white));

        swipeRefreshLayout.setColorSchemeColors(colors);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(swipeBackgroundColor);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull while a load is already running is ignored and shows no spinner.
                        // Otherwise the spinner is shown and a forced load starts.
                        // onContactsLoaded and onContactsUpdated turn the spinner off again.
                        if (!gartaBexAPI.getContactsService().isContactLoading()) {
                            swipeRefreshLayout.setRefreshing(true);
                            gartaBexAPI.getContactsService().getContacts(true);
                        }
                    }
                }
        );

        // The layout starts with the spinner hidden.
        swipeRefreshLayout.setRefreshing(false);
        ta.recycle();
    }


    /**
     * A paging host calls this when it shows or hides the page; nothing happens unless the
     * fragment is attached. When favorites were the last filter, both favorites lists are
     * requested again. The contacts permission prompt, with no rationale text, is raised each time
     * the page becomes visible without that permission.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isAdded()) {
            if (this.contactsIndex == 2) {
                Logger.debug(TAG, "**********Favorites was previously clicked.");
                gartaBexAPI.getContactsService().getFavoriteContactMethods();
                gartaBexAPI.getContactsService().getFrequentContactedPeople();
            }

            if (!EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CONTACTS_PERMISSIONS)) {
                EasyPermissions.requestPermissions(this,
                        null,
                        PERMISSION_REQUEST, PermissionsUtil.CONTACTS_PERMISSIONS);
            }
        }
    }

    /**
     * Finds the two empty screens and their gradient overlays, and hides the body text when
     * isNativeFlavor is false. When it is true, it paints a vertical gradient behind both
     * overlays. It then wires the add-contact and add-favorite buttons.
     */
    private void setUpEmptyScreens() {
        // empty screen native
        emptyContactsView = viewRoot.findViewById(R.id.empty_contacts);
        emptyNativeContactsImageView = (ImageView)viewRoot.findViewById(R.id.empty_native_contacts_imageView);
        regularContactsGradient = viewRoot.findViewById(R.id.gradient_regular_contacts_layout);

        // empty screen favorites
        emptyFavoritesContactImageView = (ImageView)viewRoot.findViewById(R.id.empty_favorites_contacts_imageView);
        emptyFavoriteView = viewRoot.findViewById(R.id.empty_favorites_contacts);
        favoritesContactsGradient = viewRoot.findViewById(R.id.gradient_favorites_contacts_layout);

        TextView emptyScreenContactsBody = (TextView) emptyContactsView.findViewById(R.id.empty_screen_body);
        if (!getResources().getBoolean(R.bool.isNativeFlavor)) {
            emptyScreenContactsBody.setVisibility(View.INVISIBLE);
        }

        TextView emptyScreenFavoritesBody = (TextView) emptyFavoriteView.findViewById(R.id.empty_screen_body);
        if (!getResources().getBoolean(R.bool.isNativeFlavor)) {
            emptyScreenFavoritesBody.setVisibility(View.INVISIBLE);
        }

        if (getResources().getBoolean(R.bool.isNativeFlavor)) {
            // Both gradients run top to bottom over the height passed to resize. In landscape the
            // colors blend across the top half and then hold. In portrait the first color holds
            // until a third of the height, blends until two thirds, and then holds.
            ShapeDrawable.ShaderFactory shaderFactory = null;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                                new int[]{
                                        Color.parseColor("#00008A77"),
                                        Color.parseColor("#008A77"),
                                        Color.parseColor("#008A77")},
                                new float[]{0, 0.5f, 1},
                                Shader.TileMode.REPEAT);
                        return linearGradient;
                    }
                };
            } else {

                shaderFactory = new ShapeDrawable.ShaderFactory() {
                    @Override
                    public Shader resize(int width, int height) {
                        LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                                new int[]{
                                        Color.parseColor("#00008A77"),
                                        Color.parseColor("#00008A77"),
                                        Color.parseColor("#008A77"),
                                        Color.parseColor("#008A77")},
                                new float[]{0, 0.33f, 0.66f, 1.0f},
                                Shader.TileMode.REPEAT);
                        return linearGradient;
                    }
                };
            }
            // One PaintDrawable is set on both overlays. Its shader factory is called with the
            // drawable's size, so the gradient is recomputed for that height.
            PaintDrawable paintDrawable = new PaintDrawable();
            paintDrawable.setShape(new RectShape());
            paintDrawable.setShaderFactory(shaderFactory);
            regularContactsGradient.setBackground(paintDrawable);
            favoritesContactsGradient.setBackground(paintDrawable);
        }

        LinearLayout emptyScreenAddContact = (LinearLayout)viewRoot.findViewById(R.id.empty_screen_add_contact);
        // Uses the same insert-contact intent and fallback toast as the options-menu item, but
        // with its own analytics event name and screen name.
        emptyScreenAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("screenname", "emptyContactsScreen");

                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                        "addAContactTap", hashMap);

                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.putExtra("finishActivityOnSaveCompleted", true);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG+" Cannot save contact to the addressbook", e);
                    Toast.makeText(getActivity(),getResources().getString(R.string.no_addressbook_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayout emptyScreenAddFavorite = (LinearLayout)viewRoot.findViewById(R.id.empty_screen_add_favorite);
        // Opens ContactsAddFavoritesActivity. When the user returns, onResume requests the
        // favorites lists again.
        emptyScreenAddFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("screenname", "emptyFavoritesScreen");

                gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                        "addAFavoriteTap", hashMap);

                Intent detailsIntent = new Intent(getActivity(), ContactsAddFavoritesActivity.class);
                startActivity(detailsIntent);
            }
        });
    }

    /**
     * Opens ProfileActivity keyed by the contact's lookup key. The intent is built with the
     * application context, and startActivity is called on the fragment.
     */
    public void navigateToContact(Contact contact) {
        Intent intent = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);

        intent.putExtra("com.gartabex.android.CONTACT_ID", contact.getContactLookupKey());

        startActivity(intent);
    }

    /**
     * Detaches both scroll listeners. The listener fields live on and are attached again by the
     * next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (favoriteRecyclerView != null) {
            favoriteRecyclerView.removeOnScrollListener(favoritesOnScrollListener);
        }

        if (stickyContactList != null) {
            stickyContactList.removeOnScrollListener(contactsOnScrollListneer);
        }
    }

    // Empty screens
    public void showNativeContacts() {
        // Chooses between the contact list and its empty screen by the adapter's item count, and
        // hides the favorites empty screen in both cases. An empty-screen drawable is set only
        // while that screen is shown and cleared otherwise, so at most one empty-screen image
        // stays loaded.
        if (isAdded()) {
            if (contactsAdapter.getItemCount() == 0) {
                contactsView.setVisibility(View.GONE);
                emptyContactsView.setVisibility(View.VISIBLE);
                emptyFavoriteView.setVisibility(View.GONE);
                emptyFavoritesContactImageView.setImageDrawable(null);

                // If loading the image fails with out-of-memory or a null pointer, the error is
                // logged and the screen stays up without a crash.
                try {
                    emptyNativeContactsImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_contacts));
                } catch (OutOfMemoryError e) {
                    Logger.error(TAG, e.toString());
                    emptyFavoritesContactImageView.setImageDrawable(null);
                } catch (NullPointerException e) {
                    Logger.error(TAG, e);
                    emptyFavoritesContactImageView.setImageDrawable(null);
                }
            } else {
                contactsView.setVisibility(View.VISIBLE);
                emptyContactsView.setVisibility(View.GONE);
                emptyFavoriteView.setVisibility(View.GONE);
                emptyNativeContactsImageView.setImageDrawable(null);
                emptyFavoritesContactImageView.setImageDrawable(null);
            }
        }
    }

    /**
     * Returns early when the fragment is not attached, because getResources would throw. A
     * non-null adapter with at least one item, favorite or most-contacted, shows both roots. A
     * null or empty adapter shows only the favorites empty screen.
     */
    public void showFavorites() {
        if (!isAdded()) {
            return;
        }

        Logger.debug(TAG, "contactsRootView " + contactsRootView.getVisibility());
        Logger.debug(TAG, "favoritesRootView " + favoritesRootView.getVisibility());

        Logger.debug(TAG, "favoriteAdapter 1" + (favoriteAdapter == null));
        Logger.debug(TAG, "favoriteAdapter 2" + (favoriteAdapter == null || favoriteAdapter.getItemCount() == 0));

        if ((favoriteAdapter != null) && (favoriteAdapter.getItemCount() != 0)) {
            emptyContactsView.setVisibility(View.GONE);
            emptyFavoriteView.setVisibility(View.GONE);
            favoritesRootView.setVisibility(View.VISIBLE);
            contactsRootView.setVisibility(View.VISIBLE);
            emptyNativeContactsImageView.setImageDrawable(null);
            emptyFavoritesContactImageView.setImageDrawable(null);
        } else {
            emptyContactsView.setVisibility(View.GONE);
            emptyFavoriteView.setVisibility(View.VISIBLE);
            favoritesRootView.setVisibility(View.GONE);
            contactsRootView.setVisibility(View.GONE);
            emptyNativeContactsImageView.setImageDrawable(null);
            emptyFavoritesContactImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_favs));
        }
    }

    /**
     * Saved state takes priority over the arguments; with neither, the contact list is shown. Only
     * the arguments path checks the favorites radio button. Example: newInstance(1) with no saved
     * value checks Favorites and shows favoritesRootView. After recreation, the
     * CURRENT_VISIBLE_LIST value written by onSaveInstanceState decides instead.
     */
    private void restoreVisibility(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_VISIBLE_LIST)) {
            int visibleList = savedInstanceState.getInt(CURRENT_VISIBLE_LIST);
            if (visibleList == 0) {
                contactsRootView.setVisibility(View.VISIBLE);
                favoritesRootView.setVisibility(View.GONE);
            } else {
                contactsRootView.setVisibility(View.GONE);
                favoritesRootView.setVisibility(View.VISIBLE);
            }
        } else {
            if (getArguments() != null && getArguments().containsKey(CURRENT_VISIBLE_LIST)) {
                int visibleList = getArguments().getInt(CURRENT_VISIBLE_LIST);
                if (visibleList == 0) {
                    contactsRootView.setVisibility(View.VISIBLE);
                    favoritesRootView.setVisibility(View.GONE);
                } else {
                    buttonFilterFavoritesOnly.setChecked(true);
                    contactsRootView.setVisibility(View.GONE);
                    favoritesRootView.setVisibility(View.VISIBLE);
                }
            } else {
                contactsRootView.setVisibility(View.VISIBLE);
                favoritesRootView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lays the favorites out in a two-column grid in which header rows take the full width. A
     * header at position 0 fills both columns, and the cards after it pair up two per row.
     */
    private void bindFavoritesUi(View view) {
        favoriteRecyclerView = (RecyclerView) view.findViewById(R.id.favorites_recycler_view);
        favoritesRecyclerViewLayoutManager = new GridLayoutManager(getActivity(), 2);
        if (favoriteRecyclerView != null) {
            favoriteRecyclerView.setLayoutManager(favoritesRecyclerViewLayoutManager);
            favoriteRecyclerView.addItemDecoration(new SpacesItemDecoration(4));
            favoriteRecyclerView.addOnScrollListener(favoritesOnScrollListener);
        }
        if (favoritesRecyclerViewLayoutManager != null) {
            favoritesRecyclerViewLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Reads favoriteAdapter at layout time, so setUpStickerFavoriteStickerView
                    // must have created it before the grid first lays out.
                    return favoriteAdapter.isHeader(position) ? favoritesRecyclerViewLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    /**
     * Only looks up the layout; setUpStickerFavoriteStickerView is not involved, and colors and
     * the listener come from setUpSwipeToRefresh.
     */
    private void bindSwipeToRefresh(View view){
        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.contact_refresh);
    }


    /**
     * Card actions passed to FavoritesCardViewAdapter at construction: message, call, delete and
     * add contact.
     */
    FavoriteClickListeners clickListeners = new FavoriteClickListeners() {
        @Override
        public void onMessageClicked(ContactMethod contactMethod) {
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                    "favMessTap", analyticsEventHashMap);

            // An existing conversation is opened by its id. If the service says a conversation
            // exists but returns null, or no conversation exists, the compose screen opens with
            // the contact method instead.
            Conversation conversation;
            if (gartaBexAPI.getMessageService().doesConversationExist(contactMethod)) {
                conversation = gartaBexAPI.getMessageService().getConversation(contactMethod);

                if (conversation != null) {
                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    intent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversation.getId());
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ComposeActivity.class);
                    intent.putExtra("com.android.gartabex.REAL_CONTACT_METHOD", contactMethod);
                    getActivity().startActivity(intent);
                }
            } else {
                Intent intent = new Intent(getActivity(), ComposeActivity.class);
                intent.putExtra("com.android.gartabex.REAL_CONTACT_METHOD", contactMethod);
                getActivity().startActivity(intent);
            }
        }

        @Override
        public void onCallClicked(ContactMethod contactMethod) {
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent(
                    "favCallTap", analyticsEventHashMap);

            // JID methods are called with the JID address type. Every other method type is placed
            // as PSTN.
            if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                makeCallWithPermissions(contactMethod.getAddress(), CallingService.CallAddressType.JID,
                        contactMethod.getDisplayString());
            } else {
                makeCallWithPermissions(contactMethod.getAddress(), CallingService.CallAddressType.PSTN,
                        contactMethod.getDisplayString());
            }
        }

        @Override
        public void onDeleteCalled(ContactMethod contactMethod, boolean isFavorite) {

            // A favorite is removed at the service right away. For a most-contacted entry, the
            // service removal happens only if a conversation exists with this method plus the
            // user's own JID method. The adapter row is removed in either case.
            if (isFavorite) {
                gartaBexAPI.getContactsService().removeContactMethodFromFavorites(contactMethod);
                favoriteAdapter.deleteFavorite(contactMethod);
            } else {
                ArrayList<ContactMethod> contactMethodList = new ArrayList<ContactMethod>();
                contactMethodList.add(contactMethod);
                contactMethodList.add(gartaBexAPI.getUserService().getLoggedInUser()
                        .getCurrentPersona().getJidContactMethod());
                if (gartaBexAPI.getMessageService().getConversation(contactMethodList) != null) {
                    gartaBexAPI.getContactsService().removeContactMethodFromMostContacted(contactMethod);
                }

                favoriteAdapter.deleteMostContacted(contactMethod);
            }

            // The undo action reverses the service change through UndoDeleteAction. It does not
            // put the adapter row back directly.
            previousSnackBar = Snackbar.make(getView()
                    , getResources().getString(R.string.delete_favorite_contact),
                    Snackbar.LENGTH_LONG);
            previousSnackBar.setActionTextColor(getResources().getColor(R.color.next_plus_accent));
            previousSnackBar.setAction(R.string.delete_contact_action,
                    new UndoDeleteAction(contactMethod, isFavorite));
            previousSnackBar.show();

            // Re-evaluates the empty state, so deleting the last card while favorites are showing
            // switches to the favorites empty screen.
            if (contactsIndex == 2) {
                showFavorites();
            }
        }

        @Override
        public void onAddContactClicked() {
            Intent intent = new Intent(getActivity(), ContactsAddFavoritesActivity.class);
            startActivity(intent);
        }
    };


    private RecyclerView.OnScrollListener favoritesOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        // Scrolling up (negative dy) shows the host's floating action button, scrolling down hides
        // it, and a dy of 0 changes nothing.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy < 0) {
                parent.showFloatingActionButton();
            } else if (dy > 0) {
                parent.hideFloatingActionButton();
            }
        }
    };

    private RecyclerView.OnScrollListener contactsOnScrollListneer = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Shows or hides the floating action button by scroll direction, in the opposite order
            // of checks from the favorites listener but with the same result.
            if (dy > 0) {
                parent.hideFloatingActionButton();
            } else if (dy < 0) {
                parent.showFloatingActionButton();
            }
            // Example: once rows are laid out, a first visible position of 3 disables
            // pull-to-refresh, and scrolling back to 0 enables it again. A failed cast or lookup
            // is logged and leaves the previous setting unchanged.
            try {
                CustomLinearLayoutManager myLayoutManager = ((CustomLinearLayoutManager) stickyContactList.getLayoutManager());
                int firstVisiblePosition = myLayoutManager.findFirstVisibleItemPosition();
                if (stickyContactList != null && stickyContactList.getChildCount() > 0) {
                    // swipe to refresh only while the list is scrolled to the top
                    enableSwipeRefresh = firstVisiblePosition == 0;
                }
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(enableSwipeRefresh);
                }
            } catch (Exception ex) {
                Logger.error(TAG, ex);
            }
        }
    };


    /**
     * Static, so any Context and API handle can open it. Option 0 continues to findFriendsPart2
     * and option 1 opens FindUserActivity. An exception from show() is logged instead of being
     * thrown.
     */
    public static void findFriends(
            final Context context, final GartaBexAPI gartaBexAPI) {
        final AlertDialog dialog = createDialog(
                context,
                R.string.find_more_friends,
                R.string.find_more_friends_desc,
                new CharSequence[] {
                        context.getResources().getString(
                                R.string.find_more_friends_add_or_verify),
                        context.getResources().getString(
                                R.string.find_more_friends_search)
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            findFriendsPart2(context, gartaBexAPI);
                        } else if (which == 1) {
                            final Intent intent = new Intent(context, FindUserActivity.class);
                            context.startActivity(intent);
                        }
                    }
                });
        try {
            dialog.show();
        } catch (Exception ex) {
            Logger.error("ContactsFragment", ex);
        }
    }

    /**
     * With no PSTN matchable, the user goes straight to VerificationsActivity with type 1. The
     * address is prefilled with the PSTN verification value when that value parses as a US or
     * Canada number. With a PSTN matchable, a second dialog sends option 0 as type 1 and option 1
     * as type 0.
     */
    private static void findFriendsPart2(final Context context, final GartaBexAPI gartabexApi) {
        String address = "";
        String phoneNumber = "";

        User user = gartabexApi.getUserService().getLoggedInUser();
        if (user != null) {
            // Each loop keeps the last match, so with several PSTN entries the final one is used.
            // A null user leaves both strings empty, which leads to the direct verification path.
            for (Matchable matchable : user.getMatchables()) {
                if (Matchable.MatchableType.PSTN.equals(matchable.getType())) {
                    address = matchable.getValue();
                }
            }
            for (Verification verification : user.getVerifications()) {
                if (Verification.VerificationType.PSTN.equals(verification.getVerificationType())) {
                    phoneNumber = verification.getValue();
                }
            }
        }
        if (address.isEmpty()) {
            final Intent verificationIntent = new Intent(context, VerificationsActivity.class);
            verificationIntent.putExtra(
                    "com.gartabex.android.VERIFICATION_TYPE",
                    1);
            if (!phoneNumber.isEmpty() && isValidUSorCanadaPhone(phoneNumber, gartabexApi)) {
                verificationIntent.putExtra(
                        "com.gartabex.android.VERIFICATION_ADDRESS_KEY",
                        phoneNumber);
            }
            context.startActivity(verificationIntent);
        } else {
            final AlertDialog dialog = createDialog(
                    context,
                    R.string.find_more_friends_add_or_verify_title,
                    R.string.find_more_friends_add_or_verify_desc,
                    new CharSequence[]{
                            context.getResources().getString(
                                    R.string.find_more_friends_add_phone),
                            context.getResources().getString(
                                    R.string.find_more_friends_add_email)},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                final Intent phoneIntent = new Intent(context, VerificationsActivity.class);
                                phoneIntent.putExtra(
                                        "com.gartabex.android.VERIFICATION_TYPE",
                                        1);
                                context.startActivity(phoneIntent);
                            } else if (which == 1) {
                                final Intent emailIntent = new Intent(context, VerificationsActivity.class);
                                emailIntent.putExtra(
                                        "com.gartabex.android.VERIFICATION_TYPE",
                                        0);
                                context.startActivity(emailIntent);
                            }
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Accepts a number only when it parses and PhoneUtils maps its country code to US or CA,
     * ignoring case. A parse failure or an empty country string gives false.
     */
    private static boolean isValidUSorCanadaPhone(String phone, GartaBexAPI api) {
        boolean isValid = false;
        Phonenumber.PhoneNumber phoneNumber = getPhoneNumberFromInput(phone, api);
        if (phoneNumber != null) {
            String countryCode = PhoneUtils.getCountryFromCountryCode(phoneNumber);
            if (!TextUtils.isEmpty(countryCode)) {
                Logger.debug(
                        "ContactsFragment",
                        "******************isValidUSorCanadaPhone countryCode: " + countryCode);
                if(countryCode.equalsIgnoreCase("US") || countryCode.equalsIgnoreCase("CA")) {
                    isValid = true;
                }
            }
        }
        Logger.debug(
                "ContactsFragment",
                "******************isValidUSorCanadaPhone isValid:" + isValid);
        return isValid;
    }

    /**
     * Digits that already begin with the address-book country code are treated as international by
     * adding a plus sign, provided more digits follow the code. Example: with code 1, "15550100"
     * becomes "+15550100" and is parsed by its own prefix, while "1" alone is left unchanged.
     */
    private static Phonenumber.PhoneNumber getPhoneNumberFromInput(String phone, GartaBexAPI api) {
        Phonenumber.PhoneNumber phoneNumber = null;
        String text = phone;
        int addressBookCountryCode = PhoneUtils.getCorrectCountryCode(api.getStorage().getAddressBookCountryCode());

        if (text.startsWith(String.valueOf(addressBookCountryCode)) && text.length() > String.valueOf(addressBookCountryCode).length()) {
            text = "+".concat(text);
        }

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // The stored address-book region is the default for input without a plus sign. A
            // NumberParseException is logged and null is returned.
            phoneNumber = phoneUtil.parse(text, api.getStorage().getAddressBookCountryCode());
        } catch (NumberParseException npe) {
            Logger.error("Telefone", "NumberParseException was thrown: " + npe.toString());
        }
        return phoneNumber;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy(), contactsAdapter: " + contactsAdapter + ", stickyContactList: " + stickyContactList);
        // Clears the adapter and list references only when both are set. onContactsLoaded treats a
        // null adapter as a cue to build a new one while an activity is still present.
        if (contactsAdapter != null && stickyContactList != null) {
            contactsAdapter = null;
            stickyContactList = null;
        }
    }

    /**
     * The filter and search flags are always saved. The favorites lists and the visible-list flag
     * are saved only once the favorites adapter and contactsRootView exist. CURRENT_VISIBLE_LIST
     * is 0 when contactsRootView is visible and 1 otherwise, the encoding that restoreVisibility
     * reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_FILTER_GARTABEX, contactsIndex);
        outState.putBoolean(ARG_IS_SEARCHING, isSearching);
        if (favoriteAdapter == null || contactsRootView == null) {
            return;
        }
        outState.putSerializable(FAVORITES_LIST_BUNDLE, (Serializable) favoriteAdapter.getFavoritesContactMethods());
        outState.putSerializable(MOST_CONTACTED_LIST_BUNDLE, (Serializable) favoriteAdapter.getMostContactedContactMethods());
        outState.putInt(CURRENT_VISIBLE_LIST, contactsRootView.getVisibility() == View.VISIBLE ? 0 : 1);
    }

    @Override
    public void onContactsLoaded(List<Contact> contacts) {
        Logger.debug(TAG, "onContactsLoaded() " + contacts.size());
        // Returns only when both the adapter and the activity are gone. With an activity but no
        // adapter, a new adapter is built from this list and its dialog stream is subscribed
        // again, as in onCreate.
        if (contactsAdapter == null && getActivity() == null) {
            return;
        }
        if (contactsAdapter == null) {
            contactsAdapter = new ContactListAdapter(contacts, getActivity(), gartaBexAPI, R.layout.contact_list_item);
            addToDisposables(contactsAdapter.getShowDialogObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showDialog));
        }
        // Index 0 shows every contact, and index 1 only the service's GartaBex contacts. Any other
        // index only refreshes the favorites view. The early returns cover a call that arrives
        // before the view exists.
        if (contactsIndex == 0) {
            contactsAdapter.updateContacts(contacts);
            if (contactsView == null) {
                return;
            }
            showNativeContacts();
        } else if (contactsIndex == 1) {
            contactsAdapter.updateContacts(gartaBexAPI.getContactsService().getGartaBexContacts());
            if (contactsView == null) {
                return;
            }
        } else {
            if (contactsView == null) {
                return;
            }
                showFavorites();
        }

        // Reached only when the view exists. A spinner started by a pull stops here.
        contactsAdapter.notifyDataSetChanged();
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Reuses onContactsLoaded, then requests both favorites lists again only while the page is
     * visible to the user. The spinner is stopped a second time, this time after a null check.
     */
    @Override
    public void onContactsUpdated(List<Contact> contacts) {
        Logger.debug(TAG, "onContactsUpdated() " + contacts.size());
        this.onContactsLoaded(contacts);
        if (getUserVisibleHint()) {
            gartaBexAPI.getContactsService().getFavoriteContactMethods();
            gartaBexAPI.getContactsService().getFrequentContactedPeople();
        }
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Waits 500 ms so the list can lay out, then checks whether the bottom hook view is visible
     * within the root's hit rectangle. If it is, the vertical scrollbar is turned off. If not, the
     * scrollbar is turned on and the adapter is rebound. Nothing happens if the fragment has no
     * activity by then.
     */
    public void checkIfScrollbarNeeded() {
        stickyContactList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    final Rect scrollBounds = new Rect();
                    viewRoot.getHitRect(scrollBounds);
                    if (listBottomHook.getLocalVisibleRect(scrollBounds)) {
                        stickyContactList.setVerticalScrollBarEnabled(false);
                    } else {
                        stickyContactList.setVerticalScrollBarEnabled(true);
                        contactsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onFavoritesContactsLoaded(List<ContactMethod> contactMethods) {
        super.onFavoritesContactsLoaded(contactMethods);
        Logger.debug(TAG, "onFavoritesContactsLoaded");
        // The list is applied when the adapter exists and either the page is visible or the
        // adapter is still empty. A hidden page therefore gets its first fill, but later updates
        // wait until it is shown. The empty screen is re-evaluated only while favorites are the
        // active filter.
        if ((favoriteAdapter != null && getUserVisibleHint()) || (favoriteAdapter != null && favoriteAdapter.getItemCount() == 0)) {
            favoriteAdapter.setFavoritesContactMethods(contactMethods);
            if (this.contactsIndex == 2) {
                showFavorites();
            }
        }
    }

    @Override
    public void onFrequentPeopleLoaded(List<ContactMethod> contactMethods) {
        Logger.debug(TAG, "onFrequentPeopleLoaded");
        // Uses the same rule as onFavoritesContactsLoaded for the most-contacted section, but does
        // not call the superclass.
        if ((favoriteAdapter != null && getUserVisibleHint()) || (favoriteAdapter != null && favoriteAdapter.getItemCount() == 0)) {
            favoriteAdapter.setMostContactedContactMethods(contactMethods);
            if (this.contactsIndex == 2) {
                showFavorites();
            }
        }
    }

    /**
     * Captures one deleted contact method and whether it came from favorites, for the snackbar's
     * undo button.
     */
    private class UndoDeleteAction implements View.OnClickListener {

        private ContactMethod contactMethod;
        private boolean isFavorite;

        public UndoDeleteAction(ContactMethod pContactMethod, boolean pIsFavorite) {
            contactMethod = pContactMethod;
            isFavorite = pIsFavorite;
        }

        @Override
        public void onClick(View v) {
            Logger.debug(TAG, "click");
            // Undoing a favorite adds it back and requests the favorites list again. Undoing a
            // most-contacted deletion removes the method from the service's deleted set, and no
            // refresh is requested here.
            if (isFavorite) {
                gartaBexAPI.getContactsService().addContactMethodToFavorites(contactMethod);
                gartaBexAPI.getContactsService().getFavoriteContactMethods();
            } else {
                gartaBexAPI.getContactsService().removeContactMethodFromDeletedMostContactedMethods(contactMethod);
            }
        }
    }

    /*
     * HomeInterface
     */
    @Override
    public void onTabDeselected() {
        // do nothing
    }

    @Override
    public void onTabSelected() {
        // do nothing
    }

    @Override
    protected boolean needsPresencePolling() {
        return true;
    }

    /**
     * Builds a dialog whose body is a message and a tappable list in place of stock buttons. A tap
     * passes the row index to the listener as which and then dismisses the dialog, so callers
     * compare which against item positions. The dialog is returned without being shown.
     */
    public static AlertDialog createDialog(Context ctx, int titleResId,
                                           int messageResId, CharSequence[] items,
                                           final DialogInterface.OnClickListener onClickListener) {
        // Dialog
        final LayoutInflater PauseDialogInflater =
                (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = PauseDialogInflater.inflate(R.layout.custom_list_dialog, null);
        final AlertDialog.Builder myDialog = new AlertDialog.Builder(ctx);
        myDialog.setInverseBackgroundForced(true);
        myDialog.setView(layout);
        myDialog.setTitle(titleResId);
        final TextView pauseText = (TextView) layout.findViewById(R.id.custom_dialog_textView);
        pauseText.setGravity(Gravity.LEFT);
        pauseText.setText(messageResId);
        final ListView list = (ListView) layout.findViewById(R.id.custom_dialog_listView);
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(ctx,
                R.layout.simple_list_item_conversation_purchase, items);
        list.setAdapter(arrayAdapter);
        final AlertDialog theDialog = myDialog.create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
                // The listener runs before dismiss, so it can still use the dialog it is given.
                onClickListener.onClick(theDialog, which);
                theDialog.dismiss();
            }
        });
        return theDialog;
    }

    @Override
    public void onPositiveOrNeutralClicked(@NonNull GartaBexCustomDialogFragment fragment, int requestCode) {
        // 111751 is the request code given to the NEEDS_TPTN dialog in onCreateDialog. This
        // handler dismisses that dialog and opens CustomizeNumberActivity.
        if (requestCode == 111751) {
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(getContext());
        }
    }

    @Override
    public void onNegativeClicked(@NonNull GartaBexCustomDialogFragment fragment, int requestCode) {
        // Closes whichever custom dialog sent the click, found by its tag.
        dismissDialog(fragment.getTag());
    }

    @Override
    protected DialogFragment onCreateDialog(String dialogTag) {
        // Builds the dialog that makeCallWithPermissions shows. Its request code links the button
        // clicks back to onPositiveOrNeutralClicked.
        if ("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(dialogTag)) {
            return GartaBexCustomDialogFragment.newInstance(111751,
                    getString(R.string.complete_action_number_needed), getString(R.string.phone_number_required),
                    getString(R.string.btn_not_now), getString(R.string.get_a_number));
        }

        return super.onCreateDialog(dialogTag);
    }

    /*
     * Delete Swipe Functionality
     */
    private void attachSwipeDelete() {
        // A swipe in either horizontal direction deletes a favorites card. Header rows report no
        // swipe directions, so they cannot be swiped, and drag moves are always refused.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder) {
                        if (favoriteAdapter.isHeader(viewHolder.getAdapterPosition())) {
                            return 0;
                        }

                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {

                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int position) {

                        // Reads the current adapter position from the holder, fetches that item,
                        // and passes both to the adapter's deleteElement.
                        int swipeIndex = viewHolder.getAdapterPosition();
                        ContactMethod contactMethod = favoriteAdapter.getItem(swipeIndex);
                        favoriteAdapter.deleteElement(contactMethod, swipeIndex);
                    }


                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(favoriteRecyclerView);
    }

    /**
     * Creates a new favorites adapter each time the view is created. If saved lists are present,
     * it fills the adapter from them, so the grid shows the last known favorites until onResume's
     * requests are answered.
     */
    private void setUpStickerFavoriteStickerView(Bundle bundle){
        favoriteAdapter = new FavoritesCardViewAdapter(getActivity(), gartaBexAPI, clickListeners);
        if (favoriteRecyclerView != null) {
            favoriteRecyclerView.setAdapter(favoriteAdapter);
        }

        // The instanceof check on List guards the cast. A missing or non-list value leaves that
        // section as the new adapter created it.
        if (bundle != null && bundle.containsKey(FAVORITES_LIST_BUNDLE) &&
                bundle.getSerializable(FAVORITES_LIST_BUNDLE) instanceof List<?>) {
            favoriteAdapter.setFavoritesContactMethods((List<ContactMethod>) bundle.getSerializable(FAVORITES_LIST_BUNDLE));
        }

        if (bundle != null && bundle.containsKey(MOST_CONTACTED_LIST_BUNDLE) &&
                bundle.getSerializable(MOST_CONTACTED_LIST_BUNDLE) instanceof List<?>) {
            favoriteAdapter.setMostContactedContactMethods((List<ContactMethod>) bundle.getSerializable(MOST_CONTACTED_LIST_BUNDLE));
        }
    }

    /**
     * Forwards results for this fragment's three request codes to EasyPermissions, which calls
     * onPermissionsGranted or onPermissionsDenied. Any other code only reaches the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }else if (requestCode == PERMISSION_CALL_REQUEST){
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }else if (requestCode == PERMISSION_REQUEST_PROFILE){
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {

        Logger.debug(TAG, "onPermissionsGranted " + requestCode);

        // Contacts permission tells the contacts service, the call code replays the stored call,
        // and the profile code opens the stored contact.
        if (requestCode == PERMISSION_REQUEST){
            gartaBexAPI.getContactsService().onPermissionsGrated();
        }
        else if (requestCode == PERMISSION_CALL_REQUEST){
            if (permissionCallback != null){
                permissionCallback.onPermissionsGranted(requestCode, list);
            }
        }else if (requestCode == PERMISSION_REQUEST_PROFILE){

            if (contactNavigateTo != null){
                navigateToContact(contactNavigateTo);
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

        // A profile tap still opens the profile when calling permissions are denied. A denial for
        // the call or contacts requests does nothing here.
        if (requestCode == PERMISSION_REQUEST_PROFILE){
            if (contactNavigateTo != null){
                navigateToContact(contactNavigateTo);
            }
        }
    }

    /**
     * Card actions that FavoritesCardViewAdapter reports. In onDeleteCalled, isFavorite selects
     * between the favorites section and the most-contacted section.
     */
    public interface FavoriteClickListeners {
        public void onMessageClicked(ContactMethod contactMethod);

        public void onCallClicked(ContactMethod contactMethod);

        public void onDeleteCalled(ContactMethod contactMethod, boolean isFavorite);

        public void onAddContactClicked();
    }
}
