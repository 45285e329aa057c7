package com.solbelor.sidekick.model;

/**
 * One phone or e-mail row of a device contact; the other of phone and email is null.
 */
public class ContactModel {
	public String name;
	/** The localized label of the phone or e-mail type, e.g. "Mobile". */
	public String type;
	public String phone;
	public String email;

	public ContactModel(String name, String type, String phone, String email) {
		this.name = name;
		this.type = type;
		this.phone = phone;
		this.email = email;
	}
}
