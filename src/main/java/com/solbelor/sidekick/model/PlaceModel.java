/*
 * Mirrors one Place row in memory and runs asynchronous operations on the Place table: creating a
 * row, saving one, removing a user from a row's share list, listing the rows shared with the
 * current user, and purging a user from all rows. Callbacks turn a ParseException into a string
 * with ParseErrorHandler.handle, so listeners receive null on success and a message on failure.
 * Delete chains getPlaceList, a batch save and deleteByOwner, and each step starts only from the
 * previous one's callback.
 */
package com.solbelor.sidekick.model;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.solbelor.sidekick.AppGlobals;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.listener.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class PlaceModel {
//	--------------------
//	DATA
//	--------------------
	public ParseUser owner;
	public String name;
	public String description;
	public ParseGeoPoint lonLat;
	/**
	 * Starts as an empty list, but parse replaces it with the row's list, which is null when that
	 * column is unset.
	 */
	public List<ParseUser> shareTo = new ArrayList<ParseUser>();
	public ParseFile markerImageFile;
	public List<ParseFile> markerImageGallery;
	public int versionCode;

	/**
	 * Copies each column into the fields. A null object leaves every field as it was, and a
	 * missing number column reads as 0.
	 */
	public void parse(ParseObject placeObj) {
		if (placeObj != null) {
			owner = placeObj.getParseUser(ParseConstants.KEY_OWNER);
			name = placeObj.getString(ParseConstants.KEY_NAME);
			description = placeObj.getString(ParseConstants.KEY_DESCRIPTION);
			lonLat = placeObj.getParseGeoPoint(ParseConstants.KEY_LON_LAT);
			shareTo = placeObj.getList(ParseConstants.KEY_SHARE_TO);
			markerImageFile = placeObj.getParseFile(ParseConstants.KEY_SHARE_PLACE_IMAGE);
			markerImageGallery = placeObj.getList(ParseConstants.KEY_SHARE_PLACE_GALLERY);
			versionCode = placeObj.getInt(ParseConstants.KEY_VERSION_CODE);
		}
	}
	/*
		static section
	*/


	public static void register(final PlaceModel place, final ObjectListener listener) {
		// The new row is owned by the current user, null fields leave their column unset, and the
		// app version code is always written. The listener gets placeObj even when the save fails,
		// along with the error.
		final ParseObject placeObj = new ParseObject(ParseConstants.TBL_PLACE);
		placeObj.put(ParseConstants.KEY_OWNER, ParseUser.getCurrentUser());
		if (place.name != null) {
			placeObj.put(ParseConstants.KEY_NAME, place.name);
		}
		if (place.description != null) {
			placeObj.put(ParseConstants.KEY_DESCRIPTION, place.description);
		}
		if (place.lonLat != null) {
			placeObj.put(ParseConstants.KEY_LON_LAT, place.lonLat);
		}
		if (place.shareTo != null) {
			placeObj.put(ParseConstants.KEY_SHARE_TO, place.shareTo);
		}
		if (place.markerImageFile != null) {
			placeObj.put(ParseConstants.KEY_SHARE_PLACE_IMAGE, place.markerImageFile);
		}
		if (place.markerImageGallery != null) {		
			placeObj.put(ParseConstants.KEY_SHARE_PLACE_GALLERY, place.markerImageGallery);
		}
		placeObj.put(ParseConstants.KEY_VERSION_CODE, AppGlobals.getVersionCode());

		placeObj.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException pe) {
				if (listener != null) {
					listener.done(placeObj, ParseErrorHandler.handle(pe));				
				}
			}
		});
	}
	
	public static void save(final ParseObject placeObj, final ExceptionListener listener) {
		placeObj.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException pe) {
				if (listener != null) {
					listener.done(ParseErrorHandler.handle(pe));
				}
			}
		});
	}
	
	public static void DeletePlace(final ParseObject placeObj, final ParseUser userObj, final ExceptionListener listener) {
		// Once userObj is removed from the share list, the row is deleted if nobody is left and
		// saved otherwise: shareTo [a, b] minus a saves [b], while [a] alone deletes the row. A
		// row without a share list changes nothing and reports null.
		List<ParseUser> shareTo = placeObj.getList(ParseConstants.KEY_SHARE_TO);

		if (shareTo != null) {
			List<ParseUser> newShareTo = new ArrayList<ParseUser>();
			for (ParseUser userObjitem : shareTo) {
				if (!UserModel.isEqual(userObjitem, userObj)) {
					newShareTo.add(userObjitem);
				}
			}
			if (newShareTo.size() == 0) {
				placeObj.deleteInBackground(new DeleteCallback() {
					@Override
					public void done(ParseException pe) {
						if (listener != null) {
							listener.done(ParseErrorHandler.handle(pe));
						}
					}
				});
			}
			else {
				placeObj.put(ParseConstants.KEY_SHARE_TO, newShareTo);
				PlaceModel.save(placeObj, listener);
			}
		}
		else {
			if (listener != null) {
				listener.done(null);
			}
		}
	}

	public static void getPlaceList(final ObjectListListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseConstants.TBL_PLACE);
		// On an array column, whereEqualTo matches rows whose list contains the current user, and
		// include fetches the owner's data along with each row.
		query.whereEqualTo(ParseConstants.KEY_SHARE_TO, ParseUser.getCurrentUser());
		query.include(ParseConstants.KEY_OWNER);
		query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
	    query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> placeObjs, ParseException pe) {
				if (listener != null) {
					listener.done(placeObjs, ParseErrorHandler.handle(pe));
				}
			}
		});
	}
	
	/**
	 * First strips userObj from the places shared with the current user and saves them in one
	 * batch. Only after that save succeeds are places owned by userObj deleted. A failed save or
	 * query reports its error and deletes nothing.
	 */
	public static void Delete(final ParseUser userObj, final ExceptionListener listener) {
		
		getPlaceList(new ObjectListListener() {
			@Override
			public void done(List<ParseObject> placeObjs, String error) {
				if (error != null) {
					if (listener != null) listener.done(error);
				} else if (placeObjs != null && placeObjs.size() > 0) {
					for(ParseObject placeObj: placeObjs) {
						List<ParseUser> shareTo = placeObj.getList(ParseConstants.KEY_SHARE_TO);
						// Walking backwards keeps indices valid after remove; going forward over
						// [a, a, b] would skip the second a.
						for (int i = shareTo.size() - 1; i >= 0; i--)
							if (UserModel.isEqual(shareTo.get(i), userObj))
								shareTo.remove(i);
						// Puts the edited list back so the batch save writes the column.
						placeObj.put(ParseConstants.KEY_SHARE_TO, shareTo);
					}
					
					ParseObject.saveAllInBackground(placeObjs, new SaveCallback() {
						@Override
						public void done(ParseException pe) {
							if (pe == null) {
								deleteByOwner(userObj, listener);
							} else {
								if (listener != null) {
								listener.done(ParseErrorHandler.handle(pe));
								}
							}
						}
					});
				} else {
					// With no shared rows to edit, the purge goes straight to the owned rows.
					deleteByOwner(userObj, listener);
				}
			}
		});
					
		}
	

	/**
	 * A query error is passed to the listener; with no result rows it gets null, as nothing needed
	 * deleting. Each call removes at most 1000 places.
	 */
	static void deleteByOwner(final ParseUser userObj, final ExceptionListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseConstants.TBL_PLACE);
		query.whereEqualTo(ParseConstants.KEY_OWNER, userObj);
		// With more than 1000 owned rows, the rest stay until another call.
		query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
	    query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> placeObjs, ParseException e) {
				// Null or empty results fall to the else branch, which reports the query error or
				// null.
				if (placeObjs != null && placeObjs.size() > 0) {
					// Delete all places owned by the given user
					ParseObject.deleteAllInBackground(placeObjs, new DeleteCallback() {
						@Override
						public void done(ParseException e) {
							if (listener != null) {
								listener.done(ParseErrorHandler.handle(e));
							}
						}
					});
				}
				else {
					if (listener != null) {
						listener.done(ParseErrorHandler.handle(e));
					}
				}
			}
		});
	}

}
