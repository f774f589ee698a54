package com.gartabex.android.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.gartabex.android.R;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.contacts.ContactsService;
import com.gartabex.contacts.ContactsWrapper;
import com.gartabex.contacts.impl.ContactsServiceImpl;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Favorite;
import com.gartabex.data.Persona;
import com.gartabex.data.impl.ContactImpl;
import com.gartabex.util.Logger;
import com.gartabex.util.PhoneUtils;
import com.gartabex.util.Util;
import com.gartabex.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for interacting with the Android system
 * in order to load the contact information.
 */
public class NativeContactsWrapper implements ContactsWrapper {
	
	/** The TAG associated with this class */
	private static final String TAG = NativeContactsWrapper.class.getName();

    /**
     * Keyed by the contact _ID as a decimal string, the same string given to setId() in
     * loadContactsInfo, so loadFullInfo can look entries up by Contact.getId(). PstnData does not
     * override equals or hashCode, so each cursor row adds its own entry even when the number
     * repeats.
     */
    private final Map<String, Set<PstnData>> pstnDataMap;
    private final Map<String, Set<EmailData>> emailDataMap;
    /**
     * Holds one handle per contact id. A later Data row for the same contact overwrites the
     * earlier one.
     */
    private final Map<String, String> handleMap;
    
    /**
     * Must be set through setContactsService before any load method runs, because those methods
     * dereference it without a null check.
     */
    private ContactsService contactsService;
    private ContentObserver contactsObserver;
    
    private Context context;

    public NativeContactsWrapper(Context context) {
        this.context = context;
        this.pstnDataMap = new HashMap<String, Set<PstnData>>();
        this.emailDataMap = new HashMap<String, Set<EmailData>>();
        this.handleMap = new HashMap<String, String>();
        
        this.contactsObserver = new ContactsObserver();
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
    }
	
	/**
	 * Returns only contacts in a visible group, sorted by display name. A failure part way through
	 * is logged and the contacts read so far are returned.
	 */
	@Override
	public List<Contact> loadContactsInfo() {
		List<Contact> contacts = new ArrayList<Contact>();
        ContentResolver contentResolver = context.getContentResolver();
        
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        final String datePostFix = " ASC";
        
        // Which columns we want to retrieve
        final String[] PROJECTION = new String[] {
    		ContactsContract.Contacts._ID,
			ContactsContract.Contacts.LOOKUP_KEY,
			ContactsContract.Contacts.DISPLAY_NAME,
			ContactsContract.Contacts.HAS_PHONE_NUMBER,
			ContactsContract.Contacts.STARRED,
        };
  
        // The read data should be ordered by display name
        final String SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + datePostFix;
        
        Cursor cursor = null;
    	try {
    		// Read all data entries
			cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, 
			                                        PROJECTION, 
			                                        ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ?", 
			                                        new String[]{Integer.toString(1)}, 
			                                        SORT_ORDER);
    	
			if(cursor != null && cursor.getCount() > 0) {
				
				// iterate through the cursor to get the contact information
				while (cursor.moveToNext()) {
					String contactId = Long.toString(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
					String contactLookUpKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String[] localAvatarUris = new String[] { ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 
	                		                                                             Long.parseLong(contactId)).toString() };
					
					// get the contact information
					ContactImpl contactImpl = (ContactImpl) contactsService.getContactByLookUpKey(contactLookUpKey);
					
					// set the basic contact information
					contactImpl.setFirstName(null);
					contactImpl.setLastName(null);
					contactImpl.setDisplayName(contactName);
					contactImpl.setLocalAvatars(localAvatarUris);
					contactImpl.setId(contactId);
					
					// add the contact to the list of basic contacts that we have loaded
					contacts.add(contactImpl);
				}
			}
		} catch (Exception ex) { 
			// Any exception, including a failed cast or a null result from the service, ends the
			// loop. The partial list is still returned.
			Logger.error(TAG, ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    	
		return contacts;
	}
	
	/**
	 * Mutates and returns the same list that was passed in.
	 */
	@Override
	public List<Contact> loadContactsMethods(final List<Contact> contacts) {
		// iterate through each contact
		for (Contact contact : contacts) {
			// load the general contact information for the contact
			loadFullInfo(contact, context.getContentResolver(), null);
		}
		
		return contacts;
	}
	
	/**
	 * Runs one lookup-key query per favorite. A favorite whose query fails or matches no contact
	 * adds nothing. Exceptions thrown inside the row loop are not caught here.
	 */
	@Override
	public List<ContactMethod> loadContactMethodsForFavorites(final List<Favorite> favorites) {
		final List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();
		ContentResolver contentResolver = context.getContentResolver();
		
		// iterate through each favorite
        for (Favorite favorite : favorites) {
        	
	        int sdkVersion = android.os.Build.VERSION.SDK_INT;
	        
	        // Which columns we want to retrieve
	        final String[] PROJECTION = new String[] {
	    		ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
	        };
	 
	        Cursor cursor = null;
	    	try {
	    		// Read all data entries
				cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, 
				                                        PROJECTION, 
					                                    ContactsContract.Contacts.LOOKUP_KEY + " = ?", 
			                                            new String[]{favorite.getLookUpKey()}, 
				                                        null);
			} catch (Exception ex) {
				// log the error
				Logger.error(TAG, ex);
			}
			
	    	if (cursor != null) {
	    		
	    		// check to see if the cursor has any records
	    		if (cursor.getCount() > 0) {
	    			
	    			// iterate through the cursor to get the contact information
	                while (cursor.moveToNext()) {
	                	String contactId = Long.toString(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
	        			String contactLookUpKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
	        			String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	        			String[] localAvatarUris = new String[] {ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
	        			                                                                    Long.parseLong(contactId)).toString()};
	        			
	        			// get the contact information
	        			ContactImpl contactImpl = (ContactImpl) contactsService.getContactByLookUpKey(contactLookUpKey);
	        			
	        			// set the basic contact information
	        			contactImpl.setDisplayName(contactName);
	        			contactImpl.setLocalAvatars(localAvatarUris);
	        			contactImpl.setId(contactId);
	        			
	        			// check to see if the contact is a GartaBex contact
	        			ContactMethod contactMethod;
	        			// For JID favorites the contact is marked as a GartaBex contact, and the
	        			// resolved contact is passed as the persona of the new method.
	        			if (favorite.getContactMethodType().equals(ContactMethod.ContactMethodType.JID)) {
		        			// set the contact to be a GartaBex contact
	                        contactImpl.setGartaBexContact(true);
	                        ContactImpl gartaBexContact = (ContactImpl) ((ContactsServiceImpl) contactsService).getContact(favorite.getContactAddress(),
	                                                                                             null,
	                                                                                             3,
	                                                                                             contactImpl);
	                        
	        				// create a contact method for the persona
	                        contactMethod = contactsService.getAndAddContactMethod(contactImpl,
	        					                                                   favorite.getContactAddress(),
	        					                                                   favorite.getContactMethodType(),
	        					                                                   gartaBexContact,
	        					                                                   contactImpl);
	        			} else {
	        				// create a contact method for the contact method
	        	        	contactMethod = contactsService.getAndAddContactMethod(contactImpl,
	    					                                                       favorite.getContactAddress(),
	    					                                                       favorite.getContactMethodType(),
	    					                                                       null,
	    					                                                       contactImpl);
	        			}
	        			
	        			Logger.debug(TAG, "Loaded favorite " + contactImpl.getDisplayString());
	        			
	        			// add the contact method to the list of contact methods
	        			contactMethods.add(contactMethod);
	        		}
	            }
				
				// close the cursor
				if (cursor != null) {
	    			GeneralUtil.closeClosable(cursor);
	    		}
	    	} 
			
			// close the cursor
			if (cursor != null) {
				GeneralUtil.closeClosable(cursor);
				cursor = null;
			}
        }
		
		return contactMethods;
	}
	
	/**
	 * True only when both the PSTN and email maps are empty. The handle map is not consulted.
	 */
	@Override
	public boolean isContactsDataEmpty() {
		boolean pstnDataEmpty = true;
		synchronized (pstnDataMap) {
			pstnDataEmpty = pstnDataMap.isEmpty();
		}
		
		boolean emailDataEmpty = true;
		synchronized (emailDataMap) {
			emailDataEmpty = emailDataMap.isEmpty();
		}
		
		return (pstnDataEmpty && emailDataEmpty);
	}

    /**
     * Only adds to the maps. Entries are removed solely through clearContactsData.
     */
    @Override
    public void populateContactsData() {

        if (context == null || context.getContentResolver() == null) {
            Logger.debug(TAG, "populateContactsData(): missing Context or ContentResolver, doing nothing");
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();

        // parse the CommonDataKinds.Phone.CONTENT_URI for PSTN phone numbers
        Cursor phoneFields = null;
        final String[] PROJECTION_PHONE = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
        };
        try {
            phoneFields = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION_PHONE, null, null, null);
        } catch (final Exception ex) {
            Logger.error(TAG, ex);
        }

        if (phoneFields != null && phoneFields.getCount() > 0) {

            // iterate through the cursor to get the contact information
            while (phoneFields.moveToNext()) {
                // get the contact method address
                String pstn = null;

                try {
                    pstn = phoneFields.getString(phoneFields.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Separators are stripped before formatting. A number that throws while being
                    // read or formatted is skipped rather than ending the loop.
                    pstn = PhoneUtils.formatPhoneNumber(PhoneNumberUtils.stripSeparators(pstn));
                } catch (Exception e) {
                    Logger.error(TAG, e);
                    pstn = null;
                }
                // Empty or invalid numbers are left out, so a contact with no valid number gets no
                // entry in the map.
                if (Util.isEmpty(pstn) || !PhoneUtils.isValidPhoneNumber(pstn)) {
                    continue;
                }

                // get the type of contact method that is being saved
                int pstnType = phoneFields.getInt(phoneFields.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                // get the contact id for the contact method
                String contactId = String.valueOf(phoneFields.getInt(phoneFields.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));

                // save the PSTN information
                PstnData pstnData = new PstnData(pstn, pstnType, null);

                synchronized (pstnDataMap) {
                    Set<PstnData> pstnDataSet = pstnDataMap.get(contactId);
                    if (pstnDataSet == null) {
                        pstnDataSet = new HashSet<PstnData>();
                        pstnDataSet.add(pstnData);
                        pstnDataMap.put(contactId, pstnDataSet);
                    } else {
                        pstnDataSet.add(pstnData);
                    }
                }
            }
        }
        if (phoneFields != null) {
            phoneFields.close();
            phoneFields = null;
        }

        // parse the CommonDataKinds.Email.CONTENT_URI for Email addresses
        Cursor emailFields = null;
        final String[] PROJECTION_EMAIL = new String[] {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL
            };
            try {
                emailFields = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION_EMAIL, null, null, null);
            } catch (final Exception ex) {
                Logger.error(TAG, ex);
            }

            if (emailFields != null && emailFields.getCount() > 0) {

                // iterate through the cursor to get the contact information
                while (emailFields.moveToNext()) {
                    // get the contact method address
                    String email = emailFields.getString(emailFields.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    // if the email is null or invalid, skip saving the data
                    if (email == null || Validator.isEmailValid(email.toLowerCase()) != 1) {
                        continue;
                    }

                    // get the contact id for the contact method
                    String contactId = String.valueOf(emailFields.getInt(emailFields.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)));

                    // save the Email information
                    EmailData emailData = new EmailData(email, -1, null);

                    synchronized (emailDataMap) {
                        Set<EmailData> emailDataSet = emailDataMap.get(contactId);
                        if (emailDataSet == null) {
                            emailDataSet = new HashSet<EmailData>();
                            emailDataSet.add(emailData);
                            emailDataMap.put(contactId, emailDataSet);
                        } else {
                            emailDataSet.add(emailData);
                        }
                    }
                }
            }
            if (emailFields != null) {
                emailFields.close();
                emailFields = null;
            }

            // parse the Data.CONTENT_URI for Handler fields
            Cursor handleFields = null;
            final String[] PROJECTION_HANDLE = new String[] {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DATA1
            };
            // The pattern needs a literal prefix followed by anything. The "%" wildcard makes this
            // a prefix match.
            String selection = ContactsContract.Data.DATA1 + " LIKE ?";
            String[] selectionArgs = new String[] {"np://user/%"};

            try {
                handleFields = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    PROJECTION_HANDLE,
                    selection,
                    selectionArgs,
                    null
                );
            } catch (final Exception ex) {
                Logger.error(TAG, ex);
            }

            if (handleFields != null && handleFields.getCount() > 0) {
                while (handleFields.moveToNext()) {
                    String value = handleFields.getString(handleFields.getColumnIndex(ContactsContract.Data.DATA1));
                    if (value.startsWith("np://user/")) {
                        String contactId = handleFields.getString(handleFields.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        String handle = value.substring(value.lastIndexOf("/") + 1);
                        handleMap.put(contactId, handle);
                    }
                }
            }
            if (handleFields != null) {
                handleFields.close();
            }
    }

    /**
     * Matches Phone.DATA exactly against the given string, so the number must be written as the
     * provider stores it. Returns the lookup key of the first row, or null when there is no match
     * or the query fails.
     */
    @Override
    public String getLookUpKey(String phoneNum) {

        String lookupKey = null;

        // parse the CommonDataKinds.Phone.CONTENT_URI for PSTN phone numbers
        Cursor phoneFields = null;
        try {
            String where = ContactsContract.CommonDataKinds.Phone.DATA + " = ?";
            // A null projection returns all columns, which includes LOOKUP_KEY from the phone
            // view.
            phoneFields = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    where,
                    new String[] {phoneNum},
                    ContactsContract.CommonDataKinds.Phone.DATA);
        } catch (final Exception ex) {
            Logger.error(TAG, ex);
        }

        if (phoneFields != null && phoneFields.moveToFirst()) {
            lookupKey = phoneFields.getString(phoneFields.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        }

        if (phoneFields != null) {
            phoneFields.close();
            phoneFields = null;
        }

        return lookupKey;
    }

	/**
	 * This method gets the label associated with the email based on the email type.
	 * 
	 * @param emailType The email type that the email label needs to be determined
	 * @return The string value for the label based on the email type
	 */
	private String getEmailLabel(final int emailType) {
		String label = null;
		
        switch (emailType) {
        	case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
        		label = context.getString(R.string.label_email_type_custom);
        		break;
        	case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
        		label = context.getString(R.string.label_email_type_home);
        		break;
        	case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
        		label = context.getString(R.string.label_email_type_work);
        		break;
        	case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
        		label = context.getString(R.string.label_email_type_other);
        		break;
        	case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
        		label = context.getString(R.string.label_email_type_mobile);
        		break;
        	default:
        		label = context.getString(R.string.label_email_type_unknown);
        		break;
        }
		
		return label;
	}
	
	/**
	 * This method gets the contact method type associated with a phone number based on the 
	 * phone number type.
	 * 
	 * @param phoneType The phone number type that the contact method type needs to be 
	 *                  determined
	 * @return The contact method type based on the phone number type
	 */
	private ContactMethod.ContactMethodType getContactMethodType(final int phoneType) {
		ContactMethod.ContactMethodType contactMethodType;
		
		switch (phoneType) {
        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
        	contactMethodType = ContactMethod.ContactMethodType.PSTN_HOME;
        	break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
        	contactMethodType = ContactMethod.ContactMethodType.PSTN_MOBILE;
        	break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
        	contactMethodType = ContactMethod.ContactMethodType.PSTN_WORK;
        	break;
        default:
        	contactMethodType = ContactMethod.ContactMethodType.PSTN_OTHER;
        	break;
		}
		
		return contactMethodType;
	}

	/**
	 * Rebuilds a contact's methods from the data gathered by populateContactsData. If that has not
	 * run, or the data was cleared, only the saved JID methods and the handle call remain.
	 */
	public void loadFullInfo(final Contact contact, final ContentResolver contentResolver, final Persona persona) {
		ContactImpl mutableContact = (ContactImpl) contact;
		
		// TODO: investigate if we need that - where we could use it?
		// set the contact to complete
		mutableContact.setIsComplete(true);
		
		// get the contact id for the contact
		String id = contact.getId();
		
		// create a list to store the JID contact methods for the contact
		List<ContactMethod> contactMethods = new ArrayList<ContactMethod>();
		
		// save all of the current JID contact methods for the contact
		for (ContactMethod contactMethod : contact.getContactMethods()) {
			if (contactMethod.getContactMethodType().equals(ContactMethod.ContactMethodType.JID)) {
				contactMethods.add(contactMethod);
			}
		}
		
		// clear the current contact methods
		mutableContact.setContactMethods(Collections.<ContactMethod> emptyList());
		
		// iterate through all of the previous contact methods that were removed and add them back
		// using current logic
		for (ContactMethod contactMethod : contactMethods) {
			contactsService.getAndAddContactMethod(contact,
			                                       contactMethod.getAddress(),
			                                       contactMethod.getContactMethodType(),
			                                       persona,
			                                       contact);
		}
        
		// get the list of pstn contact methods associated to the contact
		synchronized (pstnDataMap) {
	        Set<PstnData> pstnDataSet = pstnDataMap.get(id);
	        if (pstnDataSet != null) {
		        for (PstnData pstnData : pstnDataSet) {
		        	contactsService.getAndAddContactMethod(contact,
	        			                                   pstnData.pstn,
	        			                                   getContactMethodType(pstnData.type),
	        			                                   persona,
	        			                                   contact);
		        }
	        }
		}

		Set<EmailData> emailDataSet = null;
		// Only the lookup is locked. clear() removes map entries but does not empty the set
		// already fetched, so iterating it afterwards is unaffected by a clear.
		synchronized (emailDataMap) {
			emailDataSet = emailDataMap.get(id);
		}
        if (emailDataSet != null) {
	        for (EmailData emailData : emailDataSet) {
	        	// process the contact method saving the data from the contact method
	        	if (persona != null) {
	        		contactsService.getAndAddContactMethod(contact,
		        			                               emailData.email,
		        			                               ContactMethod.ContactMethodType.EMAIL,
		        			                               persona,
		        			                               contact);
	        	} else {
	        		contactsService.getAndAddContactMethod(contact,
			                                               emailData.email,
			                                               ContactMethod.ContactMethodType.EMAIL,
			                                               null,
			                                               contact);
	        	}
	        }
        }
        
		String handleData = null;
		synchronized (handleMap) {
	        handleData = handleMap.get(id);
		}
        
        if (persona != null) {
        	contactsService.getAndAddContactMethod(contact,
                    handleData,
                    ContactMethod.ContactMethodType.HANDLER,
                    persona,
                    contact);
        } else {
        	contactsService.getAndAddContactMethod(contact,
                    handleData,
                    ContactMethod.ContactMethodType.HANDLER,
                    null,
                    contact);
        }

	}

	public void setContactsService(ContactsService contactsService) {
		this.contactsService = contactsService;
	}
	
	@Override
	public void destroy() {
		context.getContentResolver().unregisterContentObserver(contactsObserver);
		clearContactsData();
	}
	
	/**
	 * Also called from the observer thread. Each map is locked separately, so a reader may briefly
	 * see one map cleared and the other not.
	 */
	private void clearContactsData() {
		synchronized (pstnDataMap) {
			pstnDataMap.clear();
		}
		
		synchronized (emailDataMap) {
	        emailDataMap.clear();
        }
		
		synchronized (handleMap) {
			handleMap.clear();
		}
	}
	
	/**
	 * This class represents all of the email information for the contact.
	 */
	private class EmailData {
		private final String email;
		private final int type;
		private final String label;
		
		private EmailData(final String email, final int type, final String label) {
			this.email = email;
			this.type = type;
			this.label = label;
		}
	}
	
	/**
	 * This class represents all of the PSTN information for the contact.
	 */
	private class PstnData {
		private final String pstn;
		private final int type;
		private final String label;
		
		private PstnData(final String pstn, final int type, final String label) {
			this.pstn = pstn;
			this.type = type;
			this.label = label;
		}
	}
	
	/**
	 * This class is responsible for being notified of changes to the address contacts on 
	 * the device.
	 */
	private class ContactsObserver extends ContentObserver {

        public ContactsObserver() {
            // With no Handler, onChange is delivered on a thread other than the one running the
            // loaders. This is why the data maps are read and written under their own locks.
            super(null);
        }
		
		@Override
        public void onChange(boolean selfChange) {
            Logger.debug(TAG, "onChange(" + selfChange + ")");
    		// Forwards to the two-argument form, so either callback path clears the data and
    		// notifies the service.
    		onChange(selfChange, null);
        }
		
		@Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.debug(TAG, "onChange(" + selfChange + ", URI: " + uri + ")");
            
            // Cleared before the service is told, so anything it reads after the notification does
            // not see rows from before the change.
            clearContactsData();
            
            if (contactsService != null) {
            	((ContactsServiceImpl) contactsService).addressBookContactsChanged();
            }
        }
	}
	
}
