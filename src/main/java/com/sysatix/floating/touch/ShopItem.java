/*
 * Describes one purchasable product: fromId maps a numeric product id to its title and description
 * string resources, its feature key from featureKeys, a premium flag and a display price. Only
 * 100000 is marked premium. An id with no case returns an item holding just the id, with zero
 * resources, null key and price, and premium false.
 */
package com.sysatix.floating.touch;

public class ShopItem {

	public int id;

	public int titleRes;

	public int descriptionRes;

	public boolean premium;
	
	/**
	 * Display text including the currency sign, for example "$0.99", not a number.
	 */
	public String price;

	/**
	 * One of the featureKeys entries, set by fromId.
	 */
	public String featureKey;
	
	// 100000 floating_touch_license_v2 3.99
	// 100001 floating_touch_diy_point 1.99
	// 100003 floating_multiple_panel 1.99
	// 100006 floating_black_list 1.99
	// 100002 floating_create_folder 0.99
	// 100004 floating_panel_color 0.99
	// 100005 floating_custom_click 0.99
	// 100007 floating_remove_ads 0.99
	
	public static final int[] productIds = {100000, 100001, 100003, 100006, 100002, 100004, 100005, 100007};

	/**
	 * fromId picks entries by fixed index, so reordering or inserting here changes which key each
	 * product gets.
	 */
	public static final String[] featureKeys = { "floating_touch_license", "floating_touch_license_v2", "floating_touch_diy_point",
			"floating_multiple_panel", "floating_black_list", "floating_create_folder", "floating_panel_color", "floating_custom_click",
			"floating_remove_ads" };

	public static ShopItem fromId(int id) {
		ShopItem item = new ShopItem();
		item.id = id;

		switch (id) {
		case 100000:
			item.titleRes = R.string.premium;
			item.descriptionRes = R.string.premium_description;
			item.premium = true;
			item.featureKey = featureKeys[1];
			item.price = "$3.99";
			break;

		case 100001:
			item.titleRes = R.string.diy_point;
			item.descriptionRes = R.string.diy_point_description;
			item.premium = false;
			item.featureKey = featureKeys[2];
			item.price = "$1.99";
			break;

		case 100002:
			item.titleRes = R.string.create_folder;
			item.descriptionRes = R.string.create_folder_description;
			item.premium = false;
			item.featureKey = featureKeys[5];
			item.price = "$0.99";
			break;

		case 100003:
			item.titleRes = R.string.multiple_panel;
			item.descriptionRes = R.string.multiple_panel_description;
			item.premium = false;
			item.featureKey = featureKeys[3];
			item.price = "$1.99";
			break;

		case 100004:
			item.titleRes = R.string.panel_color;
			item.descriptionRes = R.string.panel_color_description;
			item.premium = false;
			item.featureKey = featureKeys[6];
			item.price = "$0.99";
			break;

		case 100005:
			item.titleRes = R.string.custom_click;
			item.descriptionRes = R.string.custom_click_description;
			item.premium = false;
			item.featureKey = featureKeys[7];
			item.price = "$0.99";
			break;

		case 100006:
			item.titleRes = R.string.auto_hide;
			item.descriptionRes = R.string.auto_hide_description;
			item.premium = false;
			item.featureKey = featureKeys[4];
			item.price = "$1.99";
			break;
		case 100007:
			item.titleRes = R.string.remove_ads;
			item.descriptionRes = R.string.remove_ads_description;
			item.premium = false;
			item.featureKey = featureKeys[8];
			item.price = "$0.99";
			break;
		}
		return item;
	}

}
