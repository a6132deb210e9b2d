package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;

/**
 * Plain holder for a kept ad. The price stays text, and createdAt is a raw long with no unit fixed
 * here.
 */
public class AdDraft implements Serializable {

	private String title;

	private PriceType priceType;

	private String city;

	private String zipCode;

	private String contactName;

	private String phone;

	private String street;

	private String price;

	private String email;

	private long createdAt;

	private String description;

	/**
	 * Stays null until setState is called.
	 */
	private AdState state;

	/**
	 * Drafts start enabled, and only setEnabled(false) turns one off.
	 */
	private boolean enabled = true;

	public String getZipCode() {
		return zipCode;
	}

	public String getContactName() {

		return contactName;
	}

	public String getPrice() {

		return price;
	}

	public String getPhone() {

		return phone;
	}

	public String getCity() {

		return city;
	}

	public String getTitle() {
		return title;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public PriceType getPriceType() {
		return priceType;
	}

	public AdState getState() {
		return state;
	}

	public String getStreet() {
		return street;
	}

	public String getDescription() {
		return description;
	}

	public String getEmail() {
		return email;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public void setPriceType(PriceType priceType) {
		this.priceType = priceType;
	}

	public void setState(AdState state) {
		this.state = state;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
