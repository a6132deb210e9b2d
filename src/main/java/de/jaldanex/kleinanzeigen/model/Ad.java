/*
 * Holds one listing as read from a platform, with a plain getter and setter per field, except
 * platform, which only the constructor sets. The zip code is kept twice, as the raw string and as
 * a parsed int, and setZipCode keeps the two in step only when the string parses. Price defaults
 * to 0 and price type to NEGOTIABLE, so a listing whose setters for them are never called still
 * reports a negotiable price of 0.
 */
package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.Date;

public class Ad implements Serializable {

	/**
	 * Stays 0 until setPrice is called; no unit is fixed here.
	 */
	private long price = 0;

	private String url;

	private String imageUrl;

	private String zipCode;

	/**
	 * Kept as text, so whatever form the caller passes is stored unchanged and no arithmetic is
	 * done on it.
	 */
	private String distance;

	private String category;

	/**
	 * -1 means there is no numeric zip code. It stays until setZipCode gets a string
	 * Integer.parseInt accepts.
	 */
	private int zipCodeNumber = -1;

	private String city;

	private String comment;

	private Date createdDate;

	private PriceType priceType = PriceType.NEGOTIABLE;

	private String categoryId;

	private Platform platform;

	private String title;

	public String getCategoryId() {
		return categoryId;
	}

	public String getCategory() {
		return this.category;
	}

	public String getCity() {
		return city;
	}

	public String getComment() {
		return comment;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public String getDistance() {
		return distance;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getZipCode() {
		return zipCode;
	}

	public int getZipCodeNumber() {
		return zipCodeNumber;
	}

	public long getPrice() {
		return price;
	}

	public PriceType getPriceType() {
		return priceType;
	}

	public Platform getPlatform() {
		return platform;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * zipCode is always stored, but zipCodeNumber changes only for a plain integer. "10115" gives
	 * 10115, while "D-10115" or null keep the previous number, which starts at -1.
	 */
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-digits, so
			// the empty catch covers both cases.
			this.zipCodeNumber = Integer.parseInt(zipCode);
		} catch (NumberFormatException e) {
		}
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public void setPriceType(PriceType priceType) {
		this.priceType = priceType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * There is no setter for platform, so the value given here stays for the object's whole life.
	 */
	public Ad(Platform platform) {
		super();
		this.platform = platform;
	}

}
