package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One listing as read from a platform. The platform is fixed at construction and has no setter.
 */
public class Ad implements Serializable {

	private long timestamp = 0;

	private String title;

	private String id;

	private String priceText;

	private String location;

	private String category;

	/**
	 * -1 means there is no numeric price. It stays until setPriceText gets a string
	 * Integer.parseInt accepts.
	 */
	private int priceAmount = -1;

	private String description;

	private String contactName;

	private Date createdDate;

	/**
	 * Listings count as negotiable unless set otherwise.
	 */
	private PriceType priceType = PriceType.NEGOTIABLE;

	private String categoryId;

	private Platform platform;

	private String externalId;

	public String getCategoryId() {
		return categoryId;
	}

	public String getCategory() {
		return this.category;
	}

	public String getDescription() {
		return description;
	}

	public String getContactName() {
		return contactName;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public String getLocation() {
		return location;
	}

	public String getId() {
		return id;
	}

	public String getPriceText() {
		return priceText;
	}

	public int getPriceAmount() {
		return priceAmount;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public PriceType getPriceType() {
		return priceType;
	}

	public Platform getPlatform() {
		return platform;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getTitle() {
		return title;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * priceText is always stored, but priceAmount changes only for a plain integer. "120" gives
	 * 120, while "120 €", "1.200" or null keep the previous amount, which starts at -1.
	 */
	public void setPriceText(String priceText) {
		this.priceText = priceText;
		try {
			this.priceAmount = Integer.parseInt(priceText);
		} catch (NumberFormatException e) {
		}
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setPriceType(PriceType priceType) {
		this.priceType = priceType;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Ad(Platform platform) {
		super();
		this.platform = platform;
	}

}
