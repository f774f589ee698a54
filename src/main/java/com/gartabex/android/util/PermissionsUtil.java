/*
 * Groups the Android runtime permissions each feature needs into string arrays, and supplies two
 * EasyPermissions callbacks that act on the result of a permission request.
 * CallingPermissionCallback keeps a call target from construction and places the call only when
 * the grant callback fires. ProfileContactMethodPermissionCallback opens ProfileActivity for one
 * contact method whether the request was granted or denied. Each callback's constructor captures
 * everything its handlers need, so nothing is looked up when the result arrives.
 */
package com.gartabex.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.gartabex.android.activity.ProfileActivity;
import com.gartabex.data.ContactMethod;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.voice.CallingService;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionsUtil {

    public static final String[] ALREADY_LOGGED_PERMISSIONS = new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };

    public static final String[] PRE_LOGIN_PERMISSIONS = new String[] { "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION" };

    /**
     * The same two location permissions as PRE_LOGIN_PERMISSIONS, plus GET_ACCOUNTS.
     */
    public static final String[] REGISTER_TAPPED = new String[] { "android.permission.GET_ACCOUNTS", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION" };

    /**
     * Microphone, phone-state and call-placing permissions, built from raw strings rather than
     * Manifest constants; the values are the same.
     */
    public final static String[] CALLING_PERMISSIONS = new String[]{"android.permission.RECORD_AUDIO",
            "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE"};

    public static final String[] CONTACTS_PERMISSIONS = new String[]{"android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS"};

    public static final String[] CAPTURE_PICTURE = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The CAPTURE_PICTURE set with RECORD_AUDIO added.
     */
    public static final String[] CAPTURE_VIDEO = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Holds the same two storage permissions as ALREADY_LOGGED_PERMISSIONS, in the opposite order.
     */
    public static final String[] SIMPLE_STORAGE = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * permissions for recording voice notes
     */
    public static String[] VOICE_NOTE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Request for reading the phone state
     */
    public static String[] PHONE_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE
    };

    /* permissions for storage and contacts */
    public static String[] LOGIN_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    /**
     * Holds the call target so the call can be placed later, when the permission result arrives
     * after the system dialog.
     */
    public static class CallingPermissionCallback implements EasyPermissions.PermissionCallbacks {

        private final String toAddress;
        private final String displayString;
        private final CallingService.CallAddressType callAddressType;
        private final GartaBexAPI gartaBexAPI;
        private final Context context;

        public CallingPermissionCallback(Context context, GartaBexAPI gartaBexAPI, String toAddress, CallingService.CallAddressType callAddressType, String displayString) {
            this.toAddress = toAddress;
            this.displayString = displayString;
            this.callAddressType = callAddressType;
            this.gartaBexAPI = gartaBexAPI;
            this.context = context;
        }

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            // Ignores requestCode and which permissions are in perms, so any grant callback
            // delivered to this instance places the call with the values captured at construction.
            gartaBexAPI.getCallingService().makeCall(toAddress, callAddressType, displayString);
        }

        /**
         * On denial no call is placed and nothing is reported.
         */
        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        }
    }

    /**
     * Opens the profile screen for one contact method after a permission request, and does so
     * whether the permissions were granted or denied.
     */
    public static class ProfileContactMethodPermissionCallback implements EasyPermissions.PermissionCallbacks {

        private final ContactMethod contactMethod;
        private final Activity activity;
        private final boolean isNpconvo;

        public ProfileContactMethodPermissionCallback(Activity activity, ContactMethod contactMethod, boolean isNpconvo) {
            this.contactMethod = contactMethod;
            this.activity = activity;
            this.isNpconvo = isNpconvo;
        }

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            // A null contact method launches nothing.
            if (contactMethod != null) {
                Intent intent = new Intent(activity, ProfileActivity.class);

                // Precedence is device contact, then persona, then the contact method itself, so
                // exactly one identifying extra is added. For example, a method with both a
                // contact and a persona is sent by contact lookup key only.
                if (contactMethod.getContact() != null) {
                    intent.putExtra("com.gartabex.android.CONTACT_ID", contactMethod.getContact().getContactLookupKey());
                } else if (contactMethod.getPersona() != null) {
                    intent.putExtra("com.gartabex.android.INTENT_EXTRA_PERSONA_KEY", contactMethod.getPersona().getJidContactMethod().getAddress());
                } else {
                    intent.putExtra("com.gartabex.android.INTENT_EXTRA_CONTACTMETHOD", contactMethod);
                }
                // The conversation flag is added on every path, whichever identifying extra was
                // chosen.
                intent.putExtra("com.gartabex.android.INTENT_EXTRA_IS_NP_CONVO", isNpconvo);

                activity.startActivity(intent);
            }
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            // Repeats the grant path step for step so the profile opens even without the
            // permissions; a change to one handler must be made in both.
            if (contactMethod != null) {
                Intent intent = new Intent(activity, ProfileActivity.class);

                if (contactMethod.getContact() != null) {
                    intent.putExtra("com.gartabex.android.CONTACT_ID", contactMethod.getContact().getContactLookupKey());
                } else if (contactMethod.getPersona() != null) {
                    intent.putExtra("com.gartabex.android.INTENT_EXTRA_PERSONA_KEY", contactMethod.getPersona().getJidContactMethod().getAddress());
                } else {
                    intent.putExtra("com.gartabex.android.INTENT_EXTRA_CONTACTMETHOD", contactMethod);
                }
                intent.putExtra("com.gartabex.android.INTENT_EXTRA_IS_NP_CONVO", isNpconvo);

                activity.startActivity(intent);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        }

    }

}
