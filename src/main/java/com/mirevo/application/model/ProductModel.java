/*
 * Holds a product's ID, name and price as parsed from JSON; no accessors are declared.
 */
package com.mirevo.application.model;

import com.google.gson.annotations.Expose;

/**
 * One product (variant) of an item.
 */
public class ProductModel {
	@Expose
	private int ProductID;
	@Expose
	private String Name;
	@Expose
	private double Price;
}
