package com.belrevex.utils;

import android.graphics.drawable.Drawable;

/**
 * An installed app in the apps chooser, and whether it is chosen for announcements.
 */
public class AppItem {

	private String packageName;
	private String name;
	private boolean selected;
	private Drawable icon;

	public AppItem(String packageName, String name, boolean selected, Drawable icon) {
		this.packageName = packageName;
		this.name = name;
		this.selected = selected;
		this.icon = icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Only the selection can change after construction.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Drawable getIcon() {
		return icon;
	}
}
