/*
 * Shows the profile screen for one device contact, found by its contact lookup key: a collapsing
 * app bar header, rows for phone numbers and emails, and either an app row or an invite row, plus
 * menu actions to add a favorite method or edit the contact. onCreate reads the arguments and sets
 * the contacts service update delay to zero. onCreateView loads the contact, binds the headers and
 * draws the rows through filterAndDisplayContactMethods, which first sorts the contact's methods
 * into the shared phones, emails and gartaBexContactMethod fields. Contacts-service callbacks
 * redraw the rows, avatar and header, and onDestroy sets the delay back to 300000 and removes the
 * image listener added in onCreateView. Row buttons open a conversation, the compose screen or a
 * call, and the invite path runs through a message dialog into inviteContacts, with a
 * number-needed dialog shown first when TptnUtil reports that one is required.
 */
package com.gartabex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.BaseActivity;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.CustomizeNumberActivity;
import com.gartabex.android.activity.SingleImageGalleryActivity;
import com.gartabex.android.adapter.FavoritesArrayAdapter;
import com.gartabex.android.interfaces.GartaBexCustomInviteDialogFragmentInterface;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.TptnUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.AppBarLayoutHeaderView;
import com.gartabex.android.view.FontableButton;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.ContactMethod.ContactMethodType;
import com.gartabex.data.Conversation;
import com.gartabex.data.MessageContent;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.ImageUpload;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.voice.CallingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Besides being a BaseFragment, it receives the custom dialog button callbacks, app bar offsets
 * for switching the toolbar header, and EasyPermissions results for the edit action.
 */
public class ContactProfileFragment extends BaseFragment implements GartaBexCustomInviteDialogFragmentInterface, AppBarLayout.OnOffsetChangedListener, EasyPermissions.PermissionCallbacks {

    /**
     * Used as the tag for debug logging, while TAG is used for error logging and by the nested
     * dialog.
     */
    public static final String FRAGMENT_TAG = ContactProfileFragment.class.getSimpleName();

    private static final String DIALOG_FRIEND_FOUND = "com.gartabex.android.fragment.DIALOG_FRIEND_FOUND";

    /**
     * Written by getInstance and read in onCreate, then used for every contact lookup, including
     * the edit URI.
     */
    protected static final String ARG_CONTACT_LOOKUP_KEY =
            "com.gartabex.android.fragment.ARG_CONTACT_LOOKUP_KEY";
    /**
     * Optional argument. When it is absent, onCreate leaves isNpConvo false.
     */
    private static final String ARG_IS_NP_CONVO = "com.gartabex.android.fragment.ARG_IS_NP_CONVO";

    private static final String TAG = "ContactProfileFragment";
    protected static final String INPUT_MESSAGE_DIALOG = "invite_message_dialog";
    /**
     * Both dialog tags are the class simple name with a suffix, and they must match the strings
     * tested in onCreateDialog and passed to dismissDialog.
     */
    private static final String TAG_DIALOG_TPTN_NOT_AVAILABLE = ContactProfileFragment.class.getSimpleName() + "TAG_DIALOG_TPTN_NOT_AVAILABLE";
    private static final String TAG_DIALOG_ERROR_403 = ContactProfileFragment.class.getSimpleName() + "TAG_DIALOG_ERROR_403";
    /**
     * These ids go into GartaBexCustomDialogFragment.newInstance and come back as the id argument
     * of the positive and negative callbacks. That is how the handlers tell the dialogs apart.
     */
    protected static final int ID_DIALOG_TPTN_NOT_AVAILABLE = 1;
    protected static final int ID_DIALOG_ERROR_403 = 2;

    /**
     * Keeps the typed invite message across re-creation so that onActivityResult can resend it
     * after the fragment is rebuilt.
     */
    protected static final String BUNDLE_INVITE_MESSAGE = "com.gartabex.android.fragment.BUNDLE_INVITE_MESSAGE";

    /**
     * Request code passed to EasyPermissions when the edit action lacks contacts permission.
     */
    private static final int PERMISSIONS_REQUEST = 1377;

    protected AppBarLayout appBarLayout;
    protected CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView avatarImageView;
    protected AppBarLayoutHeaderView toolbarHeaderView;
    protected AppBarLayoutHeaderView floatHeaderView;
    /**
     * The URL list last handed to the image loader. setAvatar compares against it to skip
     * reloading the same avatar, and onPause resets it to empty so that the next setAvatar
     * reloads.
     */
    private List<String> avatarUrls = new ArrayList<>();
    /**
     * Set by filterContactMethods to the last JID method it sees. It decides whether the app row
     * or the invite row is drawn, and it is passed to every CallClickListener.
     */
    protected ContactMethod gartaBexContactMethod;
    /**
     * Both lists are created in onCreate and cleared and refilled on each filterContactMethods
     * call, so they always mirror the contact drawn last.
     */
    protected List<ContactMethod> phones;
    protected List<ContactMethod> emails;
    private MenuItem favoriteItem;
    private Contact profileContact;
    private String contactLookupKey;
    private FontableButton inviteButton;
    private ContactMethod userNameContactMethod;
    /**
     * Overwritten by every phone row and by the app row as they are drawn, so it ends up holding
     * the favorite state of whichever row was drawn last.
     */
    private boolean isFavorite = false;
    /**
     * Holds a single screenname entry and is shared by most analytics events logged from this
     * screen.
     */
    private HashMap<String, String> analyticsEventsHashMap = new HashMap<>();

    protected boolean isNpConvo;
    protected View profileView;

    /**
     * True while toolbarHeaderView is hidden. It starts false, so the first offset short of full
     * collapse hides the header.
     */
    private boolean isHideToolbarView = false;

    /**
     * The last message entered in the invite dialog. It is saved in onSaveInstanceState and reused
     * on the 123459 activity result.
     */
    private String messageInvite = null;

    /**
     * Packs the lookup key and the conversation flag into arguments so that they survive
     * re-creation of the fragment.
     */
    public static ContactProfileFragment getInstance(String lookupKey, boolean isNpConvo) {
        ContactProfileFragment contactProfileFragment = new ContactProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONTACT_LOOKUP_KEY, lookupKey);
        args.putBoolean(ARG_IS_NP_CONVO, isNpConvo);
        contactProfileFragment.setArguments(args);
        return contactProfileFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isUserMissing is true, the lists and lookup key stay unset. onCreateView also stops
        // right after inflating, so no rows are drawn.
        if (isUserMissing()) {
            return;
        }
        phones = new ArrayList<>();
        emails = new ArrayList<>();

        isNpConvo = false;
        if (getArguments() != null && getArguments().containsKey(ARG_IS_NP_CONVO)) {
            isNpConvo = getArguments().getBoolean(ARG_IS_NP_CONVO);
        }
        // Read without the null check used just above, so arguments must be present by this point.
        contactLookupKey = getArguments().getString(ARG_CONTACT_LOOKUP_KEY);

        if (savedInstanceState != null) {
            // Restores the invite text after re-creation. The default is null when nothing was
            // saved.
            messageInvite = savedInstanceState.getString(BUNDLE_INVITE_MESSAGE, null);
        }

        // Removes the delay between contact updates while this screen exists. onDestroy restores
        // it to 300000.
        gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(0f);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_INVITE_MESSAGE, messageInvite);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(FRAGMENT_TAG, "onCreateView");

        profileView = inflater.inflate(R.layout.fragment_profile_layout, container, false);

        ImageView imageView = (ImageView) profileView.findViewById(R.id.avatar_imageView);
        // Loading the default avatar can run out of memory, so a flat gray color drawable is used
        // as a fallback. The same fallback pattern repeats in setAvatar, onPause and the image
        // listener.
        try {
            imageView.setImageResource(R.drawable.ic_default_profile);
        } catch (OutOfMemoryError e) {
            imageView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.user_profile_btn_gray_stroke)));
        }

        // don't want to continue creating the view if the user is missing
        if (isUserMissing()) {
           return profileView;
        }

        // Every event that logs analyticsEventsHashMap reports this screen name.
        analyticsEventsHashMap.put("screenname", "Contacts");

        profileContact = gartaBexAPI.getContactsService().getContactByLookUpKey(contactLookupKey);

        collapsingToolbarLayout = (CollapsingToolbarLayout) profileView.findViewById(R.id.collapsing_toolbar);
        appBarLayout = (AppBarLayout) profileView.findViewById(R.id.app_bar_layout);

        toolbarHeaderView = (AppBarLayoutHeaderView)profileView.findViewById(R.id.toolbar_header_view);
        floatHeaderView = (AppBarLayoutHeaderView)profileView.findViewById(R.id.float_header_view);
        Toolbar mToolbar = (Toolbar) profileView.findViewById(R.id.profile_toolbar);
        // The profile toolbar becomes the action bar only when the host is an AppCompatActivity,
        // which also enables the up button.
        if(getActivity() != null && (getActivity() instanceof AppCompatActivity)) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Binds both header views and turns on the options menu so that onCreateOptionsMenu runs.
        setAppBar(profileContact, null);

        // Must run after profileContact is looked up and the lists exist. It fills the phone and
        // email sections and records gartaBexContactMethod.
        filterAndDisplayContactMethods(profileView, profileContact);
        // Registered here and removed in onDestroy. onGetAvatarFailed uses it to reset
        // avatarImageView to the default image.
        gartaBexAPI.getImageLoaderService().addListener(imageLoaderListener);

        gartaBexAPI.getContactsService().getContactFullInformation(profileContact);

        // From here on, app bar scrolling drives onOffsetChanged, which shows or hides
        // toolbarHeaderView.
        appBarLayout.addOnOffsetChangedListener(this);
        return profileView;
    }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
       // The favorite item logs a tap and opens the method selector. The edit item opens the
       // editor right away when contacts permission is held. Otherwise it requests permission, and
       // a grant reaches editContact through onPermissionsGranted.
       if (menuItem.getItemId() == R.id.menu_profile_favorite) {
           gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("contactAddFavTap", analyticsEventsHashMap);
           showContactMethodSelector(profileContact);
       } else if (menuItem.getItemId() == R.id.menu_edit) {
           if (EasyPermissions.hasPermissions(getActivity(), PermissionsUtil.CONTACTS_PERMISSIONS)) {
               editContact();
           } else {
               EasyPermissions.requestPermissions(this, null, PERMISSIONS_REQUEST, PermissionsUtil.CONTACTS_PERMISSIONS);
           }
       }
        // Super is called for every item, handled or not, and its result is returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 123459 with RESULT_OK resends the invite, using the saved
        // messageInvite. Every other result goes to super.
        if (requestCode == 123459 && resultCode == Activity.RESULT_OK) {
            inviteContacts(messageInvite);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Offers only JID and PSTN home, mobile, work or other methods that are not yet favorites. For
     * example, for a contact with a favorite JID, a non-favorite PSTN_MOBILE and an EMAIL, only
     * the mobile number is listed. TPTN and email methods are never offered.
     */
    protected void showContactMethodSelector(final Persona profileContacy) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.txt_selext_method));

        final FavoritesArrayAdapter arrayAdapter =
                new FavoritesArrayAdapter(getActivity(), android.R.layout.select_dialog_singlechoice,
                        gartaBexAPI);
        for (ContactMethod contactMethod : profileContacy.getContactMethods()) {
            switch (contactMethod.getContactMethodType()) {
                case JID:
                    if (!contactMethod.isFavorite()) {
                        arrayAdapter.add(contactMethod);
                    }
                    break;
                case PSTN_HOME:
                case PSTN_MOBILE:
                case PSTN_WORK:
                case PSTN_OTHER:
                    if (!contactMethod.isFavorite()) {
                        arrayAdapter.add(contactMethod);
                    }
                    break;
                default:
                    break;

            }
        }

        // With nothing to offer, a toast is shown instead of an empty dialog.
        if (!arrayAdapter.isEmpty()) {
            dialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ContactMethod method = arrayAdapter.getItem(which);
                    // After the chosen method is added to favorites, the rows are redrawn. The
                    // redraw puts the favorite star on the row and invalidates the menu, so
                    // onCreateOptionsMenu can hide the favorite item.
                    gartaBexAPI.getContactsService().addContactMethodToFavorites(method);
                    filterAndDisplayContactMethods(getView(), profileContacy);
                }
            });
            dialog.show();
        } else {
            Toast.makeText(getActivity(), "There are no methods to add to favorites", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.debug(FRAGMENT_TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.profile_menu, menu);
        // Kept in a field so its visibility can change each time the menu is rebuilt after
        // supportInvalidateOptionsMenu.
        favoriteItem = menu.findItem(R.id.menu_profile_favorite);
        menu.findItem(R.id.menu_edit).setVisible(true);

        //remove option from profile
        menu.findItem(R.id.menu_add_contacts).setVisible(false);

        // The favorite item is hidden once no non-favorite JID or PSTN method remains. That is the
        // same set of types the selector would list.
        if (isAllContactMethodFavorites()) {
            favoriteItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates one phone row into the phone placeholder and then appends a divider, so each phone
     * adds two children. The call button and separator appear only when calling is enabled. In an
     * np conversation, compose, call and separator are hidden regardless, because that check comes
     * after.
     */
    protected void addPhoneContactMethod(final ContactMethod contactMethod) {
        LinearLayout phoneContactMethodLayout =
                (LinearLayout) profileView.findViewById(R.id.phone_list_placeHolder);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View child = inflater.inflate(R.layout.contact_method_phone_item_layout, null);
        phoneContactMethodLayout.addView(child);
        TextView contactMethodLabel = (TextView) child.findViewById(R.id.contact_method_textView);
        TextView subtitleText = (TextView) child.findViewById(R.id.contact_method_subtitle_textView);
        ImageButton composeButton = (ImageButton) child.findViewById(R.id.compose_imageButton);
        ImageView callButton = (ImageView) child.findViewById(R.id.call_imageButton);
        View separator = child.findViewById(R.id.separator);

        if (GartaBexApplication.isCallingEnabled) {
            callButton.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        }

        if (isNpConvo) {
            composeButton.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
        // The address is shown formatted, and the subtitle shows the method's label, such as home
        // or mobile, from TextUtil.
        contactMethodLabel.setText(PhoneUtils.formatPhoneNumber(contactMethod.getAddress()));
        subtitleText.setText(TextUtil.getContactMethodLabel(contactMethod, getActivity()));

        composeButton.setOnClickListener(new ComposeClickListener(contactMethod));
        // The call listener gets this row's method together with the JID method known at draw
        // time.
        callButton.setOnClickListener(new CallClickListener(contactMethod, gartaBexContactMethod));
        isFavorite = contactMethod.isFavorite();
        // A favorite method gets a star icon at the end of the subtitle, and the menu is
        // invalidated so the favorite item's visibility is checked again.
        if (contactMethod.isFavorite()) {
            subtitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.favorite_method, 0);
            if(getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }

        // The pricing text color comes from the theme attribute inboxSubtitleRead. When the theme
        // does not define it, the color falls back to next_plus_text_color. The TypedArray is
        // recycled after the divider is added.
        final int[] attributeId = {R.attr.inboxSubtitleRead};
        TypedArray attributeResourceId = getActivity().obtainStyledAttributes(attributeId);
        int textColor = attributeResourceId.getColor(0, getResources().getColor(R.color.next_plus_text_color));
        TextView pricingText = (TextView) child.findViewById(R.id.pricing_textView);
        pricingText.setText(getResources().getString(R.string.free_sms));
        pricingText.setTextColor(textColor);

        final View horizontalDivider = inflater.inflate(R.layout.layout_horizontal_divider, null);
        phoneContactMethodLayout.addView(horizontalDivider);
        attributeResourceId.recycle();
    }

    /**
     * Redraws the contact's method rows from scratch. It refreshes the phone and email lists,
     * clears both placeholders, adds phone and email rows, puts the app row or the invite row at
     * the top of the phone list, and hides sections that end up with nothing to show.
     */
    protected void filterAndDisplayContactMethods(View view, Persona profileContacy) {
        // Must run first because every decision below reads phones, emails or
        // gartaBexContactMethod.
        filterContactMethods(profileContacy);

        LinearLayout phoneContactMethodLayout =
                (LinearLayout) view.findViewById(R.id.phone_list_placeHolder);
        // Clearing both placeholders keeps repeated redraws from callbacks from stacking duplicate
        // rows.
        phoneContactMethodLayout.removeAllViews();
        // Both sections are made visible first and hidden again further down when they stay empty.
        view.findViewById(R.id.phone_list).setVisibility(View.VISIBLE);
        LinearLayout emailContactMethodLayout =
                (LinearLayout) view.findViewById(R.id.email_list_placeHolder);
        emailContactMethodLayout.removeAllViews();
        view.findViewById(R.id.email_list).setVisibility(View.VISIBLE);

        // When the fragment is detached, nothing is inflated. The lists are still refreshed and
        // the placeholders stay cleared.
        if (getActivity() != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (!phones.isEmpty() || !emails.isEmpty()) {
                if (!phones.isEmpty()) {
                    for (ContactMethod contactMethod : phones) {
                        addPhoneContactMethod(contactMethod);
                    }
                } else {
                    // With emails but no phones, the phone section is hidden for a Contact that is
                    // not an app contact.
                    if (profileContacy instanceof Contact) {
                        if (!((Contact) profileContacy).isGartaBexContact()) {
                            view.findViewById(R.id.phone_list).setVisibility(View.GONE);
                        }
                    }
                }

                if (!emails.isEmpty()) {
                    for (ContactMethod contactMethod : emails) {
                        // Email rows have their subtitle hidden and no click handlers. Each row is
                        // followed by a divider.
                        View child = inflater.inflate(R.layout.contact_method_email_item_layout, null);
                        emailContactMethodLayout.addView(child);
                        TextView contactMethodLabel = (TextView) child.findViewById(R.id.contact_method_textView);
                        TextView subtitleText = (TextView) child.findViewById(R.id.contact_method_subtitle_textView);
                        contactMethodLabel.setText(contactMethod.getAddress());
                        subtitleText.setVisibility(View.GONE);
                        emailContactMethodLayout.addView(inflater.inflate(R.layout.layout_horizontal_divider, null));

                    }

                } else {
                    view.findViewById(R.id.email_list).setVisibility(View.GONE);
                }
            }

            // The app row needs a JID method. filterContactMethods never clears it, so a value
            // seen once stays set for later redraws.
            if (gartaBexContactMethod != null) {

                View child = inflater.inflate(R.layout.contact_method_phone_item_layout, null);
                // Inserted at index 0, with its divider at index 1, so the app row leads the phone
                // list. For example, two phones give p1, d, p2, d, and after these inserts the
                // list is app, d, p1, d, p2, d.
                phoneContactMethodLayout.addView(child, 0);
                TextView contactMethodLabel = (TextView) child.findViewById(R.id.contact_method_textView);
                TextView subtitleText = (TextView) child.findViewById(R.id.contact_method_subtitle_textView);

                TextView pricingText = (TextView) child.findViewById(R.id.pricing_textView);
                ImageButton composeButton = (ImageButton) child.findViewById(R.id.compose_imageButton);
                ImageView callButton = (ImageView) child.findViewById(R.id.call_imageButton);
                View separator = child.findViewById(R.id.separator);

                if (GartaBexApplication.isCallingEnabled) {
                    callButton.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                }

                if (isNpConvo) {
                    composeButton.setVisibility(View.GONE);
                    callButton.setVisibility(View.GONE);
                    separator.setVisibility(View.GONE);
                }

                contactMethodLabel.setText(getResources().getString(R.string.filter_gartabex));
                subtitleText.setText(getResources().getString(R.string.on_app));
                pricingText.setText(getResources().getString(R.string.enhanced_messaging));
                // The favorite star here follows the JID method of the persona being drawn, not
                // the stored gartaBexContactMethod.
                if (profileContacy.getJidContactMethod() != null) {
                    isFavorite = profileContacy.getJidContactMethod().isFavorite();
                    if (profileContacy.getJidContactMethod().isFavorite()) {
                        subtitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.favorite_method, 0);
                        if(getActivity() != null) {
                            getActivity().supportInvalidateOptionsMenu();
                        }
                    }
                } else {
                    isFavorite = false;
                }

                // Both compose and call in the app row target the JID method.
                composeButton.setOnClickListener(new ComposeClickListener(gartaBexContactMethod));
                callButton.setOnClickListener(new CallClickListener(gartaBexContactMethod, gartaBexContactMethod));
                final View horizontalDivider = inflater.inflate(R.layout.layout_horizontal_divider, null);
                phoneContactMethodLayout.addView(horizontalDivider, 1);
            }

            // The invite row appears only when no JID method is known and none of the contact's
            // methods is blocked. Like the app row, it takes index 0 with its divider at index 1.
            if (gartaBexContactMethod == null && !isContactBlocked(profileContacy)) {
                View child = inflater.inflate(R.layout.contact_method_phone_invent_item_layout, null);
                phoneContactMethodLayout.addView(child, 0);
                TextView contactMethodLabel = (TextView) child.findViewById(R.id.contact_method_textView);
                TextView subtitleText = (TextView) child.findViewById(R.id.contact_method_subtitle_textView);
                TextView pricingText = (TextView) child.findViewById(R.id.pricing_textView);
                Button inviteButton = (Button) child.findViewById(R.id.invite_button);
                child.findViewById(R.id.separator);

                contactMethodLabel.setText(getResources().getString(R.string.filter_gartabex));
                subtitleText.setText(getResources().getString(R.string.on_app));
                pricingText.setText(getResources().getString(R.string.enhanced_messaging));

                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // A user without a tptn gets the number-needed dialog. Only users who have
                        // one see the invite message dialog.
                        if (!gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona().hasTptn()) {
                            showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                        } else {
                            showDialog(INPUT_MESSAGE_DIALOG);
                        }
                    }
                });

                final View horizontalDivider = inflater.inflate(R.layout.layout_horizontal_divider, null);
                phoneContactMethodLayout.addView(horizontalDivider, 1);
            }

            // The phone section is hidden when there is neither a phone row nor an app row. That
            // includes an invite row added just above for a contact with no phones.
            if (phones.isEmpty() && gartaBexContactMethod == null) {
                view.findViewById(R.id.phone_list).setVisibility(View.GONE);
            }

            if (emails.isEmpty()) {
                view.findViewById(R.id.email_list).setVisibility(View.GONE);
            }

        }
    }

    /**
     * Returns true as soon as the blocking service reports any one of the persona's methods as
     * blocked. A null persona or a null or empty method list gives false.
     */
    private boolean isContactBlocked(Persona persona) {
        if (persona != null) {
            if (persona.getContactMethods() != null) {
                if (persona.getContactMethods().size() > 0) {
                    for (ContactMethod contact : persona.getContactMethods()) {
                        if (gartaBexAPI.getBlockingService().isContactMethodBlocked(contact)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected DialogFragment onCreateDialog(String dialogId) {
        DialogFragment dialogFragment = null;

        if (INPUT_MESSAGE_DIALOG.equals(dialogId)) {
            // Opening the invite dialog logs two events, one with the shared map and one with a
            // fresh screenname map. The dialog is seeded with the web invite link from the
            // Firebase config service.
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("contactViewInviteTap", analyticsEventsHashMap);
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("screenname", "Contacts");
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactTap", eventMap);
            dialogFragment = InviteInputMessageDialogFragment.newInstance(gartaBexAPI.getFirebaseConfigService().getWebLinkInvite());
        } else if (TAG_DIALOG_TPTN_NOT_AVAILABLE.equals(dialogId)) {
            dialogFragment = GartaBexCustomDialogFragment.newInstance(ID_DIALOG_TPTN_NOT_AVAILABLE,
                    getString(R.string.more_tptn_allocation_failed), null,
                    getString(R.string.btn_ok));
        } else if (TAG_DIALOG_ERROR_403.equals(dialogId)) {
            dialogFragment = GartaBexCustomDialogFragment.newInstance(
                    ID_DIALOG_ERROR_403,
                    getString(R.string.error_tptn_403),
                    getString(R.string.dialog_close_video_title),
                    getString(R.string.btn_ok),
                    getString(R.string.calling_error_support_button));
        }else if("com.gartabex.android.NEEDS_TPTN_DIALOG".equals(dialogId)) {
            // The number-needed dialog uses id 111751, with a not-now button and a get-a-number
            // button. The positive and negative handlers test for the same literal id.
            dialogFragment = GartaBexCustomDialogFragment.newInstance(111751, getString
                            (R.string.complete_action_number_needed), getString(R.string.phone_number_required),
                    getString(R.string.btn_not_now), getString(R.string.get_a_number));

        }else {
            dialogFragment = super.onCreateDialog(dialogId);
        }
        return dialogFragment;
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int id) {
        if (id == ID_DIALOG_TPTN_NOT_AVAILABLE) {
            dismissDialog(TAG_DIALOG_TPTN_NOT_AVAILABLE);
        } else if (id == ID_DIALOG_ERROR_403) {
            // send email
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@app.example", null)),
                    getString(R.string.calling_error_support_button)
            ));

            // close current activity
            getActivity().finish();
        }else if(id == 111751){
            // Dismisses the number-needed dialog and opens the number customization screen.
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
            CustomizeNumberActivity.startActivity(getContext());
        }
        super.onPositiveOrNeutralClicked(dialog, id);
    }

    @Override
    public void onPositiveOrNeutralClicked(GartaBexCustomDialogFragment dialog, int id, String input) {
        super.onPositiveOrNeutralClicked(dialog, id);
        if (dialog instanceof InviteInputMessageDialogFragment) {
            dismissDialog(INPUT_MESSAGE_DIALOG);
            // Stored before sending so that the text survives re-creation and can be resent
            // through onActivityResult.
            this.messageInvite = input;
            inviteContacts(input);
        }
    }

    /**
     * When TptnUtil says a number is needed for this contact, it shows the number-needed dialog
     * and sends nothing. Otherwise it sends the invite with the Contacts and contactprofile
     * labels, sets RESULT_OK and finishes the host activity. The second analytics event is logged
     * after finish, which does not stop this method.
     */
    private void inviteContacts(String messageInvite) {
        if (TptnUtil.checkIfTptnIsNeeded(profileContact, gartaBexAPI)) {
            showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
        } else {
            gartaBexAPI.getInviteService().inviteContacts(profileContact, messageInvite, gartaBexAPI.getUserService().getLoggedInUser(), "Contacts", "contactprofile");
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("contactViewInviteSendTap", analyticsEventsHashMap);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("screenname", "Contacts");
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("inviteContactSendTap", eventMap);
        }
    }

    /**
     * Always dismisses the invite input dialog first, whatever id was pressed, and then dismisses
     * the dialog matching the id.
     */
    @Override public void onNegativeClicked(GartaBexCustomDialogFragment dialog, int id) {
        dismissDialog(INPUT_MESSAGE_DIALOG);
        if (id == ID_DIALOG_TPTN_NOT_AVAILABLE) {
            dismissDialog(TAG_DIALOG_TPTN_NOT_AVAILABLE);
        } else if (id == ID_DIALOG_ERROR_403) {
            dismissDialog(TAG_DIALOG_ERROR_403);
        }else if(id == 111751){
            dismissDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
        }
    }

    /**
     * Turns on the options menu and binds the contact to whichever header views exist. All callers
     * shown here pass a null email.
     */
    protected void setAppBar(Persona profileContact, String email) {
        Logger.debug(FRAGMENT_TAG, "setAppBar");
        setHasOptionsMenu(true);
        if(toolbarHeaderView != null) {
            toolbarHeaderView.bindTo(gartaBexAPI, email, profileContact);
        }

        if(floatHeaderView != null) {
            floatHeaderView.bindTo(gartaBexAPI, email, profileContact);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
        Logger.debug(FRAGMENT_TAG, "onOffsetChanged, offset:" + verticalOffset + ",percentage: " + percentage);
        if (percentage == 1f && isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;
        } else if (percentage < 1f && !isHideToolbarView) {
            toolbarHeaderView.setVisibility(View.GONE);
            isHideToolbarView = !isHideToolbarView;
        }
    }

    /**
     * Puts a custom right-aligned title view in the action bar, showing the email when given and
     * the contact's display string otherwise. Its back button finishes the activity and plays the
     * back transition. The activity must be a BaseActivity for the cast to succeed.
     */
    protected void setActionBar(AppCompatActivity activity, Persona profileContact, String email) {
        setHasOptionsMenu(true);
        ((BaseActivity) activity).setHomeButtonVisibility(true, true);
        ActionBar actionBar = activity.getSupportActionBar();
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        View view = getActivity().getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        TextView actionBarName = (TextView) view.findViewById(R.id.actionbar_title);
        if (email != null) {
            actionBarName.setText(email);
        } else {
            actionBarName.setText(profileContact.getDisplayString());
        }
        actionBar.setCustomView(view, layout);
        actionBar.setDisplayShowCustomEnabled(true);
        view.findViewById(R.id.action_bar_extended_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                doBackTransition(getActivity());
            }
        });
    }

    /**
     * Sorts methods by type. TPTN and the four PSTN types go to phones, and EMAIL goes to emails,
     * both skipping items already present by equals. JID and HANDLER are stored singly, so the
     * last one of each wins. For example, two JID methods leave only the second in
     * gartaBexContactMethod.
     */
    private void filterContactMethods(Persona contact) {
        phones.clear();
        emails.clear();
        for (ContactMethod item : contact.getContactMethods()) {
            if (item.getContactMethodType() == ContactMethodType.TPTN || item.getContactMethodType() == ContactMethodType.PSTN_HOME || item.getContactMethodType() == ContactMethodType.PSTN_OTHER || item.getContactMethodType() == ContactMethodType.PSTN_WORK || item.getContactMethodType() == ContactMethodType.PSTN_MOBILE) {
                if (!phones.contains(item)) {
                    phones.add(item);
                }
            } else if (item.getContactMethodType() == ContactMethodType.EMAIL) {
                if (!emails.contains(item)) {
                    emails.add(item);
                }
            } else if (item.getContactMethodType() == ContactMethodType.JID) {
                gartaBexContactMethod = item;
            } else if (item.getContactMethodType() == ContactMethodType.HANDLER) {
                userNameContactMethod = item;
            }
        }
    }

    /**
     * Does nothing when detached or when UIUtils returns no URL list. In the latter case the
     * avatar also gets no click listener.
     */
    protected void setAvatar(View view, final Persona profileContact) {
        if (getActivity() == null) {
            return;
        }
        final List<String> currentAvatarUrls = UIUtils.getAvatarUrls(profileContact);
        if (currentAvatarUrls != null) {
            avatarImageView = (ImageView) view.findViewById(R.id.avatar_imageView);
            Drawable drawable = avatarImageView.getDrawable();
            // The image is reloaded only when the view has no image or the URL list changed. The
            // placeholder is shown first and used by the loader while it fetches a square image of
            // profile_avatar_size.
            if (drawable == null || !avatarUrls.equals(currentAvatarUrls)) {
                avatarUrls = currentAvatarUrls;
                if (drawable == null) {
                    try {
                        drawable = getResources().getDrawable(R.drawable.ic_default_profile);
                    } catch (OutOfMemoryError e) {
                        drawable = new ColorDrawable(getResources().getColor(R.color.user_profile_btn_gray_stroke));
                    }
                }
                avatarImageView.setImageDrawable(drawable);
                // A blocked contact keeps the placeholder, and tapping it opens the gallery
                // without any URLs.
                if (!isContactBlocked(profileContact)) {
                    gartaBexAPI.getImageLoaderService().getAvatar(avatarUrls, drawable, avatarImageView, false, true, (int) getResources().getDimension(R.dimen.profile_avatar_size), (int) getResources().getDimension(R.dimen.profile_avatar_size));
                }
            }

            avatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("contactViewAvatarTap", analyticsEventsHashMap);
                    Intent intent = new Intent(getActivity(), SingleImageGalleryActivity.class);
                    if (!isContactBlocked(profileContact)) {
                        // The cast requires UIUtils to have returned an ArrayList.
                        intent.putExtra(SingleImageGalleryActivity.BUNDLE_URLS_IMAGE, (ArrayList<String>) currentAvatarUrls);
                    }
                    startActivity(intent);
                }
            });
        }
    }


    @Override
    public void onContactMatchCompleted(Contact contact) {
        Contact foundContact = gartaBexAPI.getContactsService().getContactByLookUpKey(contactLookupKey);
        if (foundContact == null) {
            return;
        }
        profileContact = foundContact;
        filterAndDisplayContactMethods(profileView, profileContact);
        setAvatar(profileView, profileContact);
    }

    @Override
    public void onContactsMatchCompleted() {
        super.onContactsMatchCompleted();
        if (profileContact != null) {
            filterAndDisplayContactMethods(profileView, profileContact);
            setAvatar(profileView, profileContact);
            setAppBar(profileContact, null);
        }
    }

    /**
     * Returns true when profileContact has no JID or PSTN method that is not yet a favorite. That
     * includes a contact with no such methods at all, for which the favorite menu item is hidden.
     */
    public boolean isAllContactMethodFavorites() {
        boolean hasMethod = false;
        for(ContactMethod method : profileContact.getContactMethods()) {
            if(!method.isFavorite() && (method.getContactMethodType() == ContactMethodType.JID || isPhoneMethod(method.getContactMethodType()))) {
                hasMethod = true;
                break;
            }
        }

        if(hasMethod) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Matches the four PSTN types only. Unlike filterContactMethods, it does not count TPTN as a
     * phone.
     */
    private boolean isPhoneMethod(ContactMethodType type) {
        if(type == ContactMethodType.PSTN_HOME || type == ContactMethodType.PSTN_MOBILE || type == ContactMethodType.PSTN_OTHER || type == ContactMethodType.PSTN_WORK) {
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reads the grant results and calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Opens the editor for any grant. The request code is not checked.
        editContact();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (avatarImageView != null) {
            Drawable drawable;
            try {
                drawable = getResources().getDrawable(R.drawable.ic_default_profile);
            } catch (OutOfMemoryError e) {
                drawable = new ColorDrawable(getResources().getColor(R.color.user_profile_btn_gray_stroke));
            }
            avatarImageView.setImageDrawable(drawable);
            avatarUrls = new ArrayList<>();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks the contact up again by key each time the screen resumes, and redraws only the
        // avatar.
        Contact mContact = gartaBexAPI.getContactsService().getContactByLookUpKey(contactLookupKey);
        if (mContact != null) {
            setAvatar(profileView, mContact);
        }
    }

    /**
     * Resolves the lookup key to a current contact URI through ContactsContract and opens the
     * system editor with ACTION_EDIT. The finishActivityOnSaveCompleted extra asks the editor to
     * close after saving.
     */
    private void editContact() {
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("contactViewEditTap", analyticsEventsHashMap);
        Uri selectedContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                contactLookupKey);
        Uri contact = ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(),
                selectedContactUri);

        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.setData(contact);

        // A missing editor and a SecurityException are both logged and shown with the same error
        // toast.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e){
            Logger.error(ContactProfileFragment.TAG, e);
            Toast.makeText(getActivity(), R.string.error_issue_editing_contact, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Logger.error(ContactProfileFragment.TAG, e);
            Toast.makeText(getActivity(), R.string.error_issue_editing_contact, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onContactUpdated(Contact contact) {
        super.onContactUpdated(contact);
        boolean shouldUpdateView = profileContact == contact;
        if (!shouldUpdateView) {
            if (contact.getJidContactMethod() != null
                    && profileContact.getJidContactMethod() != null
                    && contact.getJidContactMethod().getAddress()
                    .equals(profileContact.getJidContactMethod().getAddress())) {
                shouldUpdateView = true;
            }
        }
        if (shouldUpdateView) {
            filterAndDisplayContactMethods(profileView, contact);
            setAvatar(profileView, contact);
            setAppBar(contact, null);
        }
    }

    @Override
    public void onDestroy() {
        // Restores the 300000 update delay that onCreate set to zero.
        gartaBexAPI.getContactsService().setDelayBetweenContactsUpdate(300000f);
        super.onDestroy();
        ImageView imageView = (ImageView) profileView.findViewById(R.id.avatar_imageView);
        Drawable drawable = imageView.getDrawable();
        // A GIF avatar is recycled explicitly to free its native buffers before the listener is
        // removed.
        if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).recycle();
        }
        gartaBexAPI.getImageLoaderService().removeListener(imageLoaderListener);
    }

    /**
     * Checks TptnUtil for the call type and shows the number-needed dialog instead of calling when
     * a number is required. No runtime permission is requested here. The nested dialog's buttons
     * call this method.
     */
    private void makeCallWithPermissions(String address, CallingService.CallAddressType type, String displayName) {
        if (TptnUtil.checkIfTptnIsNeeded(type, gartaBexAPI)) {
            showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
        } else {
            gartaBexAPI.getCallingService().makeCall(address, type, displayName);
        }
    }

    /**
     * Click handler for a row's call button. It logs callFromProfile, then places a JID call
     * directly, or a PSTN call only after TptnUtil confirms that no number is needed. A null
     * method or address does nothing after the log.
     */
    private class CallClickListener implements View.OnClickListener {
        private final ContactMethod contactMethod;
        private final ContactMethod gartabexContactMethod;

        public CallClickListener(final ContactMethod contactMethod,
                                 final ContactMethod gartabexContactMethod) {
            this.contactMethod = contactMethod;
            this.gartabexContactMethod = gartabexContactMethod;
        }

        @Override
        public void onClick(View v) {
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("callFromProfile", analyticsEventsHashMap);
            if (contactMethod != null && contactMethod.getAddress() != null) {
                if (contactMethod.getContactMethodType() == ContactMethod.ContactMethodType.JID) {
                    gartaBexAPI.getCallingService().makeCall(contactMethod.getAddress(),
                            CallingService.CallAddressType.JID, contactMethod.getDisplayString());
                } else {
                    if (TptnUtil.checkIfTptnIsNeeded(contactMethod, gartaBexAPI)) {
                        showDialog("com.gartabex.android.NEEDS_TPTN_DIALOG");
                    } else {
                        gartaBexAPI.getCallingService().makeCall(contactMethod.getAddress(),
                                CallingService.CallAddressType.PSTN, contactMethod.getDisplayString());
                    }
                }
            }
        }
    }

    /**
     * Click handler for a row's compose button. It opens the existing conversation by id when the
     * message service has one, and opens the compose screen with the method otherwise. The host
     * activity is finished in every branch.
     */
    private class ComposeClickListener implements View.OnClickListener {

        private final ContactMethod contactMethod;

        public ComposeClickListener(final ContactMethod contactMethod) {
            this.contactMethod = contactMethod;
        }

        @Override
        public void onClick(View v) {
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("contactViewMessTap", analyticsEventsHashMap);
            if (gartaBexAPI.getMessageService().doesConversationExist(contactMethod)) {
                Conversation conversation = gartaBexAPI.getMessageService().getConversation(contactMethod);
                if (conversation != null) {
                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    intent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversation.getId());
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } else {
                    // unable to find the conversation
                    Intent intent = new Intent(getActivity(), ComposeActivity.class);
                    intent.putExtra("com.android.gartabex.REAL_CONTACT_METHOD", contactMethod);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            } else {
                Intent intent = new Intent(getActivity(), ComposeActivity.class);
                intent.putExtra("com.android.gartabex.REAL_CONTACT_METHOD", contactMethod);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        }
    }

    @Override
    protected boolean needsPresencePolling() {
        return true;
    }

    /**
     * Click handler that shows a toast with the contact's display string.
     */
    private class InviteCustomClickLister implements View.OnClickListener {

        private final Contact contact;

        public InviteCustomClickLister(final Contact contact) {
            this.contact = contact;
        }

        @Override
        public void onClick(View v) {
            Toast.makeText(getActivity().getApplicationContext(),
                    "You wanted to invite" + contact.getDisplayString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only onGetAvatarFailed acts. It sets avatarImageView back to the default image, using the
     * gray color fallback when memory runs out and the fragment is still attached.
     */
    ImageLoaderListener imageLoaderListener = new ImageLoaderListener() {
        @Override
        public void onGetAvatarSuccess(Object avatar) {

        }

        @Override
        public void onGetAvatarFailed(int status, Object url) {
            try {
                avatarImageView.setImageResource(R.drawable.ic_default_profile);
            } catch(OutOfMemoryError e) {
                if(getActivity() != null) {
                    avatarImageView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.user_profile_btn_gray_stroke)));
                }
            }
        }

        @Override
        public void onGetAvatarBitmapSuccess(Object bitmap, Object url) {

        }

        @Override
        public void onGetAvatarBitmapFailed(int status, Object error) {

        }

        @Override
        public void onGetImageSuccess(Object url) {

        }

        @Override
        public void onGetImageFailed(int status, Object url) {

        }

        @Override
        public void onUploadImageSuccess(ImageUpload response, Object file) {

        }

        @Override
        public void onUploadImageFailed(int status, Object file) {

        }

        @Override
        public void onGetImageFromMessageSuccess(MessageContent message) {

        }

        @Override
        public void onGetImageFromMessageFailed(int status, MessageContent message) {

        }

        @Override
        public void onGetImageBitmapFromMessageSuccess(Object bitmap, MessageContent message) {

        }

        @Override
        public void onGetImageBitmapFromMessageFailed(int status, MessageContent message) {

        }

        @Override
        public void onGetGifFromMessageSuccess(MessageContent message) {

        }

        @Override
        public void onGetGifFromMessageFailed(int status, MessageContent message) {

        }
    };

    /**
     * Dialog offering an app call or a PSTN call to a found contact. persona and contactMethod
     * come from setters and are saved with state. gartaBexAPI is not saved, so after re-creation
     * it is null and the buttons get no handlers.
     */
    public static class SearchResultDialogFragment extends DialogFragment {

        /**
         * Bundle keys used for saving and restoring persona and contactMethod in this dialog's
         * state.
         */
        private static final String ARG_CONTACTMETHOD =
                "com.gartabex.android.ARG_CONTACTMETHOD";
        private static final String ARG_PERSONA = "com.gartabex.android.ARG_PERSONA";

        /**
         * The dialog is built in onCreateDialog. The persona, method and API come from setters,
         * and parent is found in onCreate.
         */
        private Dialog dialog;
        private ContactMethod contactMethod;
        private GartaBexAPI gartaBexAPI;
        private Persona persona;
        private ContactProfileFragment parent;

        static SearchResultDialogFragment newInstance() {
            return new SearchResultDialogFragment();
        }

        /**
         * Restores persona and method from saved state. parent is set only when the parent
         * fragment is a ContactProfileFragment.
         */
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (savedInstanceState != null) {
                persona = (Persona) savedInstanceState.getSerializable(ARG_PERSONA);
                contactMethod = (ContactMethod) savedInstanceState
                        .getSerializable(ARG_CONTACTMETHOD);
            }

            if (getParentFragment() instanceof ContactProfileFragment) {
                parent = (ContactProfileFragment) getParentFragment();
            }
        }

        /**
         * Builds an untitled dialog from a custom layout. The buttons get labels and handlers only
         * when both persona and API are set.
         */
        @Override @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_dialog_friend_found_to_call);

            View dialogForeground = dialog.findViewById(R.id.dialog_button_positive);
            Button dialogBackground = (Button) dialog.findViewById(R.id.dialog_button_negative);

            if (persona != null && gartaBexAPI != null) {
                // The negative button is labeled with the formatted PSTN number that it would
                // call.
                dialogBackground.setText(getString(R.string.btn_pstn_call_no_credit,
                        PhoneUtils.formatPhoneNumber(contactMethod.getAddress())));

                dialogForeground.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        Logger.debug(TAG, "Make call with the jid");
                        if (gartaBexAPI.getCallingService() != null) {
                            // The positive button calls the persona's JID through the parent, so
                            // parent must be set. The null check on the calling service only logs.
                            parent.makeCallWithPermissions(persona.getJidContactMethod().getAddress(),
                                    CallingService.CallAddressType.JID,
                                    persona.getJidContactMethod().getDisplayString());
                        } else {
                            Logger.debug(TAG, "onCreateDialog->onClick -- callingService is null");
                        }

                        // Allows dismissal even after the host state is saved, where a plain
                        // dismiss would throw.
                        dismissAllowingStateLoss();
                    }
                });

                dialogBackground.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        Logger.debug(TAG, "Make PSTN call");
                        // The negative button places a PSTN call to the stored method through the
                        // parent's number check.
                        parent.makeCallWithPermissions(contactMethod.getAddress(),
                                CallingService.CallAddressType.PSTN,
                                contactMethod.getDisplayString());
                        dismissAllowingStateLoss();
                    }
                });

            }
            return dialog;
        }

        public Persona getPersona() {
            return persona;
        }

        public void setPersona(Persona persona) {
            this.persona = persona;
        }

        public void setContactMethod(ContactMethod contactMethod) {
            this.contactMethod = contactMethod;
        }

        public ContactMethod getContactMethod() {
            return this.contactMethod;
        }

        /**
         * A null argument is only logged and keeps any earlier value.
         */
        public void setGartaBexAPI(GartaBexAPI gartaBexAPI) {
            if (gartaBexAPI != null) {
                this.gartaBexAPI = gartaBexAPI;
            } else {
                Logger.debug(TAG, "setGartaBexAPI -- gartaBexAPI is null");
            }
        }

        @Override public void onSaveInstanceState(Bundle outState) {
            // Only persona and method are saved. The API and parent are set again from setters and
            // onCreate.
            outState.putSerializable(ARG_PERSONA, persona);
            outState.putSerializable(ARG_CONTACTMETHOD, contactMethod);
            super.onSaveInstanceState(outState);
        }
    }

}
