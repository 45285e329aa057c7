package com.evvalor.countrycodepicker;

public interface CountryPickerListener {
	/** code is the ISO 3166 code ("US"), dialCode the ITU dial code with its '+' ("+1"). */
	public void onSelectCountry(String name, String code, String dialCode);
}
