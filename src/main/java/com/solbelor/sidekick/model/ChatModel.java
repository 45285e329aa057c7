/*
 * Reads and writes Chat records on Parse, each linking a sender and a receiver user with a message
 * text, an optional location and a read flag. An instance is filled from a fetched ParseObject by
 * parse. The static methods build queries or new objects relative to ParseUser.getCurrentUser(),
 * run them in the background and hand results to a listener that may be null. Each callback turns
 * its ParseException into a string through ParseErrorHandler before passing it on. Unread lookups,
 * counts and read marking all key on the toUser and isRead fields that sendMessage and
 * sendBatteryLowMessage write.
 */
package com.solbelor.sidekick.model;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.solbelor.sidekick.listener.CountListener;
import com.solbelor.sidekick.listener.ExceptionListener;
import com.solbelor.sidekick.listener.ObjectListListener;
import com.solbelor.sidekick.listener.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class ChatModel {
	public ParseUser fromUser;
	public ParseUser toUser;
	public String message;
	public ParseGeoPoint lonLat;
	public boolean isRead;

	/**
	 * Copies the Chat fields from obj; a null obj leaves every field at its previous value.
	 */
	public void parse(ParseObject obj) {
		if (obj != null) {
			fromUser = obj.getParseUser("fromUser");
			toUser = obj.getParseUser("toUser");
			message = obj.getString("message");
			lonLat = obj.getParseGeoPoint("lonLat");
			isRead = obj.getBoolean("isRead");
		}
	}

	// ////////////////////////PARSE
	// STATIC///////////////////////////////////////////
	public static void getUnreadMessages(final ObjectListListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
		// Only messages addressed to the logged-in user that are still unread match, newest update
		// first, capped at QUERY_FETCH_MAX_COUNT rows.
		query.whereEqualTo("toUser", ParseUser.getCurrentUser());
		query.whereEqualTo("isRead", false);
		query.addDescendingOrder("updatedAt");
		query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (listener != null)
					listener.done(objects, ParseErrorHandler.handle(e));
			}
		});
	}
	
	public static void getUnreadMessagesCount(final CountListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
		query.whereEqualTo("toUser", ParseUser.getCurrentUser());
		query.whereEqualTo("isRead", false);		
		// Counts on the server instead of fetching rows, and no limit is set here, unlike
		// getUnreadMessages.
		query.countInBackground(new CountCallback() {
			
			@Override
			public void done(int count, ParseException e) {
				if (listener != null) {
					listener.done(count, ParseErrorHandler.handle(e) );
				}
				
			}
		});
	}
	
	public static void getMessages(ParseUser friendObj, final ObjectListListener listener) {
		
		ParseQuery<ParseObject> query1 = ParseQuery
				.getQuery("Chat");
		query1.whereEqualTo("fromUser", friendObj);
		query1.whereEqualTo("toUser", ParseUser.getCurrentUser());		

		ParseQuery<ParseObject> query2 = ParseQuery
				.getQuery("Chat");
		query2.whereEqualTo("fromUser", ParseUser.getCurrentUser());
		query2.whereEqualTo("toUser", friendObj);		

		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(query1);
		queries.add(query2);

		// The OR of both directions yields the whole conversation between friendObj and the
		// current user; including the user pointers fetches them with the messages, so callers can
		// read their fields without another request.
		ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
		mainQuery.addDescendingOrder("createdAt");
		mainQuery.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
		mainQuery.include("fromUser");
		mainQuery.include("toUser");
		mainQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (listener != null)
					listener.done(objects, ParseErrorHandler.handle(e));

			}
		});
	}

	public static void sendMessage(ParseUser toUserObj, String message, final ObjectListener listener) {
		final ParseObject chatObj = new ParseObject("Chat");
		chatObj.put("fromUser", ParseUser.getCurrentUser());
		chatObj.put("toUser", toUserObj);
		chatObj.put("message", message);
		chatObj.put("isRead", false);
		// The listener gets chatObj even when the save fails, so callers must check the error
		// before treating it as stored.
		chatObj.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (listener != null)
					listener.done(chatObj, ParseErrorHandler.handle(e));
			}
		});
	}

	/**
	 * Builds one Chat per recipient with the same text and location, all unread and sent from the
	 * current user.
	 */
	public static void sendBatteryLowMessage(ArrayList<ParseUser> toUserObjList, String message, ParseGeoPoint currPoint, final ExceptionListener listener) {

		ArrayList<ParseObject> chatObjList = new ArrayList<ParseObject>();
				
		for(ParseUser toUserObj: toUserObjList) {
			
			final ParseObject chatObj = new ParseObject("Chat");
			chatObj.put("fromUser", ParseUser.getCurrentUser());
			chatObj.put("toUser", toUserObj);
			chatObj.put("message", message);
			// Without a position the lonLat key is left unset rather than written as null.
			if(currPoint != null)
				chatObj.put("lonLat", currPoint);
			chatObj.put("isRead", false);
			chatObjList.add(chatObj);			
		}
		
		// All messages are saved as one batch, so the listener fires once for the whole list
		// rather than once per recipient.
		ParseObject.saveAllInBackground(chatObjList, new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if(listener != null)
					listener.done(ParseErrorHandler.handle(e));
			}
		});
	}
	
	/**
	 * Marks the current user's unread messages from fromUser as read, up to QUERY_FETCH_MAX_COUNT
	 * per call. Example: three unread found, all three set to true, one batch save, and the
	 * listener gets 3 plus the save error string.
	 */
	public static void changeReadStatus(ParseUser fromUser, final CountListener listener) 
	{		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
		query.whereEqualTo("fromUser", fromUser);
		query.whereEqualTo("toUser", ParseUser.getCurrentUser());
		query.whereEqualTo("isRead", false);
		query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(final List<ParseObject> objects, ParseException e) {
				if(objects != null && objects.size() > 0){					
					for(ParseObject obj : objects){
						obj.put("isRead", true);						
					}
					
					ParseObject.saveAllInBackground(objects, new SaveCallback() {
						
						@Override
						public void done(ParseException saveError) {
							if(listener != null)
								listener.done(objects.size(), ParseErrorHandler.handle(saveError));
						}
					});					
				}
				else{			
					// A failed find and an empty result both report 0; only a failed find passes a
					// non-null exception to the handler.
					if(listener != null)
						listener.done(0, ParseErrorHandler.handle(e));
				}				
			}
		});		
	}

	/**
	 * Removes Chat rows sent or received by userObj, up to QUERY_FETCH_MAX_COUNT per call, by
	 * finding them first and then deleting them in one batch with a single callback.
	 */
	public static void Delete(ParseUser userObj, final ExceptionListener listener) {
		ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Chat");
		query1.whereEqualTo("fromUser", userObj);

		ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Chat");
		query2.whereEqualTo("toUser", userObj);

		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(query1);
		queries.add(query2);

		ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
		mainQuery.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
		mainQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (objects != null && objects.size() > 0) {
					ParseObject.deleteAllInBackground(objects,
							new DeleteCallback() {
								@Override
								public void done(ParseException deleteError) {
									if (listener != null) {
										listener.done(ParseErrorHandler.handle(deleteError));
									}
								}
							});
				} else {
					if (listener != null) {
						// A failed lookup passes its error on; an empty one deletes nothing.
						listener.done(ParseErrorHandler.handle(e));
					}
				}
			}
		});

	}
}
