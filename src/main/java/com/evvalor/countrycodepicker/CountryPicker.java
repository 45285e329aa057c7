/*
 * Dialog that lists countries parsed from one string resource, lets the user narrow them by name
 * and passes the tapped country to a listener. onCreateView fills allCountries, copies it into
 * selectedCountries and wires up the list and the search field. search rebuilds selectedCountries
 * from allCountries and notifies the adapter, which reads selectedCountries for every row. The
 * listener comes only from setListener; without one, taps do nothing.
 */
package com.evvalor.countrycodepicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Dialog listing the countries of the string countries_code ("name,ISO code,dial code" entries
 * separated by ';') with their flags, filtered by the search field; a tap calls the listener.
 */
public class CountryPicker extends DialogFragment {

	/**
	 * One parsed entry; flagId is 0 when no flag drawable matches the code.
	 */
	static class Country {
		String name, code, dialCode;
		int flagId;
	}

	private CountryPickerListener listener;
	/**
	 * Every parsed country, in resource order; the source that each search filters.
	 */
	private List<Country> allCountries = new ArrayList<Country>();
	/**
	 * The rows on screen; list positions index into this list, so it changes only together with an
	 * adapter notification.
	 */
	private List<Country> selectedCountries = new ArrayList<Country>();
	private CountryAdapter adapter;

	/**
	 * The title travels in the arguments Bundle and is read back in onCreateView.
	 */
	public static CountryPicker newInstance(String title) {
		CountryPicker picker = new CountryPicker();
		Bundle bundle = new Bundle();
		bundle.putString("dialogTitle", title);
		picker.setArguments(bundle);
		return picker;
	}

	public void setListener(CountryPickerListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.country_picker, container, false);
		getDialog().setTitle(getArguments().getString("dialogTitle"));

		// Cleared first because onCreateView can run again on the same fragment, which would
		// otherwise add each country twice.
		allCountries.clear();
		for (String entry : getString(R.string.countries_code).split(";")) {
			// Example: " Spain,ES,+34" trims to "Spain,ES,+34", giving name Spain, code ES and
			// dial code +34.
			String[] fields = entry.trim().split(",");
			Country country = new Country();
			country.name = fields[0];
			country.code = fields[1];
			country.dialCode = fields[2];
			country.flagId = getFlagResId(country.code);
			allCountries.add(country);
		}
		selectedCountries.clear();
		selectedCountries.addAll(allCountries);

		adapter = new CountryAdapter(inflater);
		ListView listView = (ListView) view.findViewById(R.id.country_code_picker_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (listener != null) {
					// position comes from the list, which shows selectedCountries, so the lookup
					// uses the filtered list, not allCountries.
					Country country = selectedCountries.get(position);
					listener.onSelectCountry(country.name, country.code, country.dialCode);
				}
			}
		});

		EditText searchEditText = (EditText) view.findViewById(R.id.country_code_picker_search);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString());
			}
		});
		return view;
	}

	private void search(String text) {
		// Example: "  SPA " becomes "spa", which keeps Spain; an empty key matches every name, so
		// clearing the field restores the full list.
		String key = text.trim().toLowerCase(Locale.ENGLISH);
		selectedCountries.clear();
		for (Country country : allCountries) {
			if (country.name.toLowerCase(Locale.ENGLISH).contains(key))
				selectedCountries.add(country);
		}
		adapter.notifyDataSetChanged();
	}

	private static int getFlagResId(String code) {
		try {
			// Reads the drawable field named flag_ plus the lower-cased code by reflection, so
			// "ES" gives flag_es; any failure, such as no such field, yields 0.
			return R.drawable.class.getField("flag_" + code.toLowerCase(Locale.ENGLISH)).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	private class CountryAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		CountryAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return selectedCountries.size();
		}

		@Override
		public Object getItem(int position) {
			return selectedCountries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when the list offers one and inflates a new row only
			// otherwise.
			View view = convertView != null ? convertView : inflater.inflate(R.layout.row, parent, false);
			Country country = selectedCountries.get(position);
			((ImageView) view.findViewById(R.id.row_icon)).setImageResource(country.flagId);
			((TextView) view.findViewById(R.id.row_title)).setText(country.name + " (" + country.dialCode + ")");
			return view;
		}
	}
}
