/*
 * Gson item record whose @Expose field names match its JSON keys. Its getters and setters pass
 * values through unchanged, and three helpers build thumbnail URLs from Coverurl at sizes 128, 160
 * and 300.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class MirevoItemModel {
	@Expose
	private int ItemID;
	@Expose
	private String Title;
	@Expose
	private int ShopID;
	@Expose
	private String ShopName;
	@Expose
	private int CategoryID;
	@Expose
	private int[] Styles;
	@Expose
	private double Price;
	@Expose
	private String Coverurl;
	@Expose
	private String ShopUrl;
	@Expose
	private int IsCollect;
	@Expose
	private int CollectCount;
	@Expose
	private String OnSellDate;
	@Expose
	private String[] Url;
	@Expose
	private String DescribUrl;
	@Expose
	private List<ProductModel> Product;

	public int getItemID() {
		return ItemID;
	}

	public void setItemID(int ItemID) {
		this.ItemID = ItemID;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String Title) {
		this.Title = Title;
	}

	public String getDescribUrl() {
		return DescribUrl;
	}

	public void setDescribUrl(String DescribUrl) {
		this.DescribUrl = DescribUrl;
	}

	public int getShopID() {
		return ShopID;
	}

	public void setShopID(int ShopID) {
		this.ShopID = ShopID;
	}

	public String getShopName() {
		return ShopName;
	}

	public void setShopName(String ShopName) {
		this.ShopName = ShopName;
	}

	public String getShopUrl() {
		return ShopUrl;
	}

	public void setShopUrl(String ShopUrl) {
		this.ShopUrl = ShopUrl;
	}

	public int getIsCollect() {
		return IsCollect;
	}

	public void setIsCollect(int IsCollect) {
		this.IsCollect = IsCollect;
	}

	public int getCollectCount() {
		return CollectCount;
	}

	public void setCollectCount(int CollectCount) {
		this.CollectCount = CollectCount;
	}

	public String getOnSellDate() {
		return OnSellDate;
	}

	public void setOnSellDate(String OnSellDate) {
		this.OnSellDate = OnSellDate;
	}

	public int getCategoryID() {
		return CategoryID;
	}

	public void setCategoryID(int CategoryID) {
		this.CategoryID = CategoryID;
	}

	public String getCoverurl() {
		return Coverurl;
	}

	public void setCoverurl(String Coverurl) {
		this.Coverurl = Coverurl;
	}

	/**
	 * Arrays and the Product list are stored and returned as the same objects, not copies.
	 */
	public int[] getStyles() {
		return Styles;
	}

	public void setStyles(int[] Styles) {
		this.Styles = Styles;
	}

	public String[] getUrl() {
		return Url;
	}

	public void setUrl(String[] Url) {
		this.Url = Url;
	}

	public double getPrice() {
		return Price;
	}

	public void setPrice(double Price) {
		this.Price = Price;
	}

	public List<ProductModel> getProduct() {
		return Product;
	}

	public void setProduct(List<ProductModel> Product) {
		this.Product = Product;
	}
	
	// 缩略图地址：该图床用 "!thum.N" 后缀，其他用 "-N-box.jpg"
	public String getCoverurl128(){
		// On the img4.example host every .jpg becomes .jpg!thum.128, so a.jpg gives
		// a.jpg!thum.128. Elsewhere it becomes -128-box.jpg, so a.jpg gives a-128-box.jpg.
		// Coverurl must be set, each occurrence of .jpg is changed, and a URL without .jpg comes
		// back unchanged.
		if(Coverurl.contains("img4.example")){
			return Coverurl.replace(".jpg", ".jpg!thum.128");
		}
		return Coverurl.replace(".jpg", "-128-box.jpg");
	}
	public String getCoverurl160(){
		// Same rule at size 160: a.jpg gives a.jpg!thum.160 or a-160-box.jpg.
		if(Coverurl.contains("img4.example")){
			return Coverurl.replace(".jpg", ".jpg!thum.160");
		}
		return Coverurl.replace(".jpg", "-160-box.jpg");
	}
	public String getCoverurl300(){
		// Same rule at size 300: a.jpg gives a.jpg!thum.300 or a-300-box.jpg.
		if(Coverurl.contains("img4.example")){
			return Coverurl.replace(".jpg", ".jpg!thum.300");
		}
		return Coverurl.replace(".jpg", "-300-box.jpg");
	}
}
