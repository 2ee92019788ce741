/*
 * Holds a navigation entry: a class to open, an id, a title and an icon. The shorter constructors
 * leave id null and icon zero.
 */
package com.veldevan.aftermarket.models;

public class NavigationObject {
	
	public Class itemClass;
	public String id;
	public String title;
	public int icon;
	
	public NavigationObject(Class itemClass, String id, String title, int icon) {
		super();
		this.itemClass = itemClass;
		this.id = id;
		this.title = title;
		this.icon = icon;
	}
	
	public NavigationObject(Class itemClass, String id, String title) {
		super();
		this.itemClass = itemClass;
		this.id = id;
		this.title = title;
	}
	
	public NavigationObject(Class itemClass, String title) {
		super();
		this.itemClass = itemClass;
		this.title = title;
	}
}
