package com.belrevex.utils;

import android.content.Context;

/**
 * A row of the contact screens: a name and a number.
 */
public class Item {

	private String itemName;
	private String itemNo;

	/**
	 * Both values are kept exactly as given.
	 */
	public Item(Context context, String itemName, String itemNo) {
		this.itemName = itemName;
		this.itemNo = itemNo;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemNo() {
		return itemNo;
	}
}
