/*
 * Reads the device contacts provider into ContactModel lists and deletes matched phone contacts.
 * The phone listing and the deletion both walk the phone data rows sorted by display name and turn
 * each numeric type into a label string, so a model from getPhoneContactList carries the same
 * name, number and label values that deletePhoneContact compares. The email listing walks every
 * contact and runs a separate email query per contact id. Each method prints and swallows its
 * exceptions, so a failure gives a partial list or a partial deletion rather than an error.
 */
package com.solbelor.sidekick.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.solbelor.sidekick.model.ContactModel;

import java.util.ArrayList;

public class ContactsUtil {
	
	/**
	 * Returns one model per phone row in ascending display-name order, with the email left null; a
	 * contact with two numbers gives two models. After an exception, the rows read so far are
	 * still returned.
	 */
	public static ArrayList<ContactModel> getPhoneContactList(Context context) {
		ArrayList<ContactModel> contactList = new ArrayList<ContactModel>();

		Cursor cursor = null;

		try {
			
		ContentResolver cr = context.getContentResolver();
		cursor = cr.query(Phone.CONTENT_URI, null, null, null, "display_name asc");

		if (cursor != null) {

			while (cursor.moveToNext()) {

				String contactName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				String contactPhone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				String contactPhoneType = cursor.getString(cursor.getColumnIndex(Phone.TYPE));

				// Phone.TYPE comes back as a numeric string, so it is parsed and mapped to a label
				// text from the app resources.
				contactPhoneType = (String) Phone.getTypeLabel(context.getResources(), Integer.parseInt(contactPhoneType), "");

				ContactModel model = new ContactModel(contactName, contactPhoneType, contactPhone, null);
				
				contactList.add(model);
			}
		}
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor on a normal exit and after an exception.
			if (null != cursor) {
				cursor.close();
			}
		}

		return contactList;
	}
	
	/**
	 * Deletes the phone contacts whose name, number and type label match an entry
	 * of needDeleteList; each matched entry is removed from the list.
	 */
	public static void deletePhoneContact(Context context, ArrayList<ContactModel> needDeleteList) {
		Cursor cursor = null;
		
		try {
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(Phone.CONTENT_URI, null, null, null, "display_name asc");
			
			if (cursor != null) {
				while (cursor.moveToNext()) {
					
					String contactName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
					String contactPhone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					String contactPhoneType = cursor.getString(cursor.getColumnIndex(Phone.TYPE));

					contactPhoneType = (String) Phone.getTypeLabel(context.getResources(), Integer.parseInt(contactPhoneType), "");
					
					for (int i=0; i<needDeleteList.size(); i++) {
						// A row matches only when all three strings are equal to an entry's name,
						// phone and type.
						if ( contactName.equals(needDeleteList.get(i).name) && contactPhone.equals(needDeleteList.get(i).phone) && contactPhoneType.equals(needDeleteList.get(i).type) ) {
							String lookupKey = cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY));
							// The delete goes through the contact's lookup URI, so the whole
							// contact is removed, including its other numbers, not only this phone
							// row.
							Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
							context.getContentResolver().delete(uri , null , null );
							// Removing at i and then breaking keeps the index valid, and each
							// entry is removed by at most one row, so duplicate entries need
							// separate matching rows.
							needDeleteList.remove(i);
							break;
						}
					}
					
					// Stops scanning once every entry has matched; the finally block still closes
					// the cursor.
					if (needDeleteList.size() == 0) return;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	/**
	 * Runs one email query per contact, filtered by CONTACT_ID. The returned models leave the
	 * phone null.
	 */
	public static ArrayList<ContactModel> getEmailContactList(Context context) {
		ArrayList<ContactModel> contactList = new ArrayList<ContactModel>();
		ContentResolver cr = context.getContentResolver();
		Cursor allCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
		        null, null, null, null);
		Cursor emailCur = null;
		try {
		if (allCursor.getCount() > 0) {
			while (allCursor.moveToNext()) {
		        String perId = allCursor.getString(allCursor.getColumnIndex(ContactsContract.Contacts._ID));
		        emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
		        		null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{perId}, null);
		        while (emailCur.moveToNext()) {
                    String contactName = emailCur.getString(emailCur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
		        	String contactEmail  = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		        	String contactEmailType = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
		        	contactEmailType = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), Integer.parseInt(contactEmailType), "");

		        	// Rows with an empty address are skipped.
		        	if (!TextUtils.isEmpty(contactEmail)) {
                        ContactModel model = new ContactModel(contactName, contactEmailType, null, contactEmail);
                        contactList.add(model);
                    }
		        }
		        // Closed on each pass because the next pass reassigns emailCur; the finally block
		        // only covers the last cursor.
		        emailCur.close();
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != emailCur) {
				emailCur.close();
			}
			allCursor.close();
		}
		
		return contactList;
	}
	
}
