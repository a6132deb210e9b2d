/*
 * Carries one kept ad together with the URLs to view, activate, deactivate and delete it, its id,
 * its state and its view count, each as a plain getter and setter pair with no checks. priceType
 * and state stay null until set, while enabled starts as true.
 */
package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;

/**
 * Plain holder for a kept ad. The category stays text, and price is a raw long with no unit fixed
 * here.
 */
public class AdDraft implements Serializable {

	private String imageUrl;

	private PriceType priceType;

	private String deleteUrl;

	private String activateUrl;

	private String adId;

	private String deactivateUrl;

	private String title;

	private String category;

	/**
	 * Held as text, not a number, so it is stored exactly as supplied and nothing here counts with
	 * it.
	 */
	private String viewCount;

	private long price;

	private String viewUrl;

	/**
	 * Null until setState is called; after that it holds one of the two AdState values.
	 */
	private AdState state;

	/**
	 * Starts true, so a draft counts as enabled until setEnabled(false) is called.
	 */
	private boolean enabled = true;

	public String getActivateUrl() {
		return activateUrl;
	}

	public String getAdId() {

		return adId;
	}

	public String getCategory() {

		return category;
	}

	public String getDeactivateUrl() {

		return deactivateUrl;
	}

	public String getDeleteUrl() {

		return deleteUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public long getPrice() {
		return price;
	}

	public PriceType getPriceType() {
		return priceType;
	}

	public AdState getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public String getViewUrl() {
		return viewUrl;
	}

	public String getViewCount() {
		return viewCount;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setActivateUrl(String activateUrl) {
		this.activateUrl = activateUrl;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setDeactivateUrl(String deactivateUrl) {
		this.deactivateUrl = deactivateUrl;
	}

	public void setDeleteUrl(String deleteUrl) {
		this.deleteUrl = deleteUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public void setPriceType(PriceType priceType) {
		this.priceType = priceType;
	}

	public void setState(AdState state) {
		this.state = state;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setViewUrl(String viewUrl) {
		this.viewUrl = viewUrl;
	}

	public void setViewCount(String viewCount) {
		this.viewCount = viewCount;
	}

}
