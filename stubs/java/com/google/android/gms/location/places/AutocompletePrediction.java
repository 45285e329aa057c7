package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

/**
 * Stand-in for Google Play services' AutocompletePrediction (not served by any registry): one
 * address found for a typed text. Its text (toString) is the address lines, as the
 * autocomplete list shows it.
 */
public final class AutocompletePrediction {
	private final String mPlaceId;
	private final String mPrimaryText;
	private final String mFullText;

	AutocompletePrediction(String placeId, String primaryText, String fullText) {
		mPlaceId = placeId;
		mPrimaryText = primaryText;
		mFullText = fullText;
	}

	/** The id GeoDataApi.getPlaceById takes. */
	public String getPlaceId() {
		return mPlaceId;
	}

	/** The place's name; a non-null style is set over the whole of it. */
	public CharSequence getPrimaryText(CharacterStyle matchStyle) {
		if (matchStyle == null)
			return mPrimaryText;
		SpannableString text = new SpannableString(mPrimaryText);
		text.setSpan(matchStyle, 0, text.length(), 0);
		return text;
	}

	@Override
	public String toString() {
		return mFullText;
	}
}
