package com.solbelor.sidekick.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solbelor.sidekick.SideKickApp;

import java.util.ArrayList;

public class CommonUtil {

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isValidEmail(String email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Keeps only '+' and the digits of a phone number, e.g. "+1 (555) 123-4567" gives
	 * "+15551234567". Text with a letter or an '@' (an e-mail address, a name) is no phone
	 * number and comes back unchanged.
	 */
	public static String GetNumericalPhoneNumber(String phone) {
		if (phone == null || phone.matches("(?s).*[\\p{L}@].*"))
			return phone;
		StringBuilder sb = new StringBuilder();
		for (char c : phone.toCharArray()) {
			if (c == '+' || Character.isDigit(c))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The URL an image of a ParseFile is loaded from. The Parse server serves its files itself,
	 * so that is the file's own URL.
	 */
	public static String getCDNUrlFromParseUrl(String parseUrl) {
		return parseUrl;
	}

	/**
	 * Opens this app's store listing.
	 */
	public static void launchMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SideKickApp.getAppPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			SideKickApp.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets the user pick a mail app with the message filled in; attachment may be null.
	 */
	public static void SendEmail(Context context, ArrayList<String> to, String subject, String body, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[to.size()]));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null)
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
		context.startActivity(Intent.createChooser(intent, subject));
	}

	/**
	 * Hands the text to the SMS service and returns at once; a long text goes in several parts.
	 */
	public static void sendSmsInBackground(String number, String text) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(text), null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
