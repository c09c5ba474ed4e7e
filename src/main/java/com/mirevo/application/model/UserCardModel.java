/*
 * Gson model of another user's card, with their shop, their self-description and their shop's
 * newest items as static nested classes. IsMyFav is the only field with a setter, so the favourite
 * flag can be changed locally while everything else stays as parsed.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * A user's card (user/account/getusercard). Shop is null for a user without a shop; IsMyFav and
 * CurrentUserApplyStatuID (0 none, 1 pending) are the signed-in user's relation to that shop.
 */
public class UserCardModel {
	@Expose
	private int UserID;
	@Expose
	private String UserName;
	@Expose
	private boolean IsMyFav;
	@Expose
	private int CurrentUserApplyStatuID;
	/**
	 * In this file ShopInfoModel means the nested class below, not the package's top-level
	 * ShopInfoModel. It is null when the user has no shop, so callers check it first.
	 */
	@Expose
	private ShopInfoModel Shop;
	@Expose
	private MyBackupModel MyBackup;
	/**
	 * Null when ItemList is absent from the JSON.
	 */
	@Expose
	private ItemListModel[] ItemList;

	public int getUserID() {
		return UserID;
	}

	public String getUserName() {
		return UserName;
	}

	public boolean isIsMyFav() {
		return IsMyFav;
	}

	public void setIsMyFav(boolean IsMyFav) {
		this.IsMyFav = IsMyFav;
	}

	public int getCurrentUserApplyStatuID() {
		return CurrentUserApplyStatuID;
	}

	public ShopInfoModel getShop() {
		return Shop;
	}

	public MyBackupModel getMyBackup() {
		return MyBackup;
	}

	public ItemListModel[] getItemList() {
		return ItemList;
	}

	/**
	 * The card's shop.
	 */
	public static class ShopInfoModel {
		@Expose
		private String ShopID;
		@Expose
		private String ShopTitle;
		@Expose
		private String Signature;
		@Expose
		private int OnlineItemCount;
		@Expose
		private int AgentUserCount;
		@Expose
		private String Address;

		public String getShopID() {
			return ShopID;
		}

		public String getShopTitle() {
			return ShopTitle;
		}

		public String getSignature() {
			return Signature;
		}

		public int getOnlineItemCount() {
			return OnlineItemCount;
		}

		public int getAgentUserCount() {
			return AgentUserCount;
		}

		public String getAddress() {
			return Address;
		}
	}

	/**
	 * What the user wrote about themselves (Intro, set by user/account/setdesc) and their address.
	 */
	public static class MyBackupModel {
		@Expose
		private String Intro;
		@Expose
		private String Address;

		public String getIntro() {
			return Intro;
		}

		public String getAddress() {
			return Address;
		}
	}

	/**
	 * One of the shop's newest items: its ID and cover picture URL.
	 */
	public static class ItemListModel {
		/**
		 * Only the cover has a getter; the item ID is kept from the JSON without one.
		 */
		@Expose
		private int ID;
		@Expose
		private String Cover;

		public String getCover() {
			return Cover;
		}
	}
}
