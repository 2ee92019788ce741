/*
 * Plain data holder for a contact's type, names, email, phone and postal address.
 */
package com.veldevan.aftermarket.models;

public class Contact {

	public String Type;
	public String Name;
	public String FirstName;
	public String Email;
	public String Phone;
	public String Address;
	public String ZipCode;
	public String City;
	public String Country;
	
}
