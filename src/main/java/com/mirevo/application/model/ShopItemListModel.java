/*
 * Gson model of one item as an item list sends it, with helpers that turn raw fields into display
 * values: an intro that falls back to the name, HTML rendering of text with its line breaks, and a
 * relative creation time. Equality and hashing use the ID alone, so lists and sets treat two
 * copies of the same item as equal however their other fields differ.
 */
package com.mirevo.application.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.google.gson.annotations.Expose;
import com.mirevo.library.helper.FunctionHelper;

/**
 * One item in an item list. CreateDate is "yyyy-MM-dd HH:mm:ss"; ApplyStatuID is the signed-in
 * user's agent status with the item's shop (0 none, 1 pending). Two items are equal when their IDs
 * are.
 */
public class ShopItemListModel {
	@Expose
	private int ID;
	@Expose
	private String Name;
	@Expose
	private String Intro;
	@Expose
	private int UserID;
	@Expose
	private String UserName;
	@Expose
	private String Signature;
	@Expose
	private double Price;
	@Expose
	private double RetailPrice;
	@Expose
	private String CreateDate;
	@Expose
	private String[] Images;
	@Expose
	private int AgentsCount;
	@Expose
	private int ApplyStatuID;
	@Expose
	private ItemShopInfo[] ItemShopInfo;

	public int getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public int getUserID() {
		return UserID;
	}

	public String getUserName() {
		return UserName;
	}

	public String getSignature() {
		return Signature;
	}

	public double getPrice() {
		return Price;
	}

	public double getRetailPrice() {
		return RetailPrice;
	}

	public String getCreateDate() {
		return CreateDate;
	}

	public String[] getImages() {
		return Images;
	}

	public int getAgentsCount() {
		return AgentsCount;
	}

	public int getApplyStatuID() {
		return ApplyStatuID;
	}

	public ItemShopInfo[] getItemShopInfo() {
		return ItemShopInfo;
	}

	/**
	 * The intro, or the name when the intro is blank.
	 */
	public String getIntroOrName() {
		// trim() makes a whitespace-only intro count as blank, so an intro of "  " returns Name,
		// which may itself be null.
		return Intro == null || Intro.trim().length() == 0 ? Name : Intro;
	}

	/**
	 * Renders text as HTML (line breaks kept); img sources go to imageGetter.
	 */
	public Spanned getTextHtml(String text, Context context, Html.ImageGetter imageGetter) {
		// \r\n is replaced before \n so that "a\r\nb" becomes "a<br/>b"; replacing \n first would
		// leave a stray \r. Null text renders as empty.
		String html = text == null ? "" : text.replace("\r\n", "<br/>").replace("\n", "<br/>");
		return Html.fromHtml(html, imageGetter, null);
	}

	/**
	 * CreateDate as a friendly time, e.g. "3分钟前".
	 */
	public String getShowTime() {
		return FunctionHelper.getFriendlyTime(CreateDate);
	}

	@Override
	public boolean equals(Object o) {
		// Only ID is compared, so two parses of the same item with different prices or images are
		// still equal.
		return o instanceof ShopItemListModel && ((ShopItemListModel) o).ID == ID;
	}

	@Override
	public int hashCode() {
		// The ID itself is the hash, which keeps hashing consistent with equals.
		return ID;
	}
}
