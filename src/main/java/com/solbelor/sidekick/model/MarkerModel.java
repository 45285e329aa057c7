/*
 * Holds a map marker's type, index and value and converts it to and from a JSON string with those
 * three keys, so convert's output can be fed back to parse.
 */
package com.solbelor.sidekick.model;

import org.json.JSONObject;

public class MarkerModel {

	public static final int TYPE_MY_CURRENT_LOCATION = 0;
	public static final int TYPE_FRIEND = 1;
	public static final int TYPE_PLACE = 2;

	public int type = TYPE_MY_CURRENT_LOCATION;
	public int index = 0;
	public String value = "";

	/**
	 * Missing keys keep their current values, and on bad input the exception is printed while
	 * fields already set stay. Example: {"type":1} sets TYPE_FRIEND and leaves index 0.
	 */
	public void parse(String jsonStr) {
		try {
			JSONObject obj = new JSONObject(jsonStr);
			if (obj.has("type"))
				this.type = obj.getInt("type");

			if (obj.has("index"))
				this.index = obj.getInt("index");

			if (obj.has("value"))
				this.value = obj.getString("value");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns an empty string if building the JSON fails.
	 */
	public String convert() {
		String res = "";
		try {
			JSONObject obj = new JSONObject();
			obj.put("type", this.type);
			obj.put("index", this.index);
			obj.put("value", this.value);

			res = obj.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}
}
