package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form state for one ad sent to several platforms. Categories, titles, extra fields and enablement
 * are kept per platform.
 */
public class AdForm implements Serializable {

	private AdType adType = AdType.OFFER;

	private String title;

	private String subtitle;

	private String priceText;

	private String categoryName;

	private String zipCode;

	private String sellerName;

	private String city;

	private String location;

	private SellerType sellerType = SellerType.PRIVATE;

	private boolean urgent;

	private PriceType priceType = PriceType.NEGOTIABLE;

	private List<UploadedImage> images = new ArrayList<UploadedImage>();

	private String phone;

	private String email;

	private String street;

	private String fax;

	private List<Platform> platforms = new ArrayList<Platform>();

	private Map<Platform, List<Category>> categories = new HashMap<Platform, List<Category>>();

	private Map<Platform, String> platformTitles = new HashMap<Platform, String>();

	private HashMap<Platform, List<AdditionalField>> additionalFields = new HashMap<Platform, List<AdditionalField>>();

	private String externalId;

	private HashMap<Platform, Boolean> enabledPlatforms = new HashMap<Platform, Boolean>();

	private int pageSize;

	private int imageCount;

	public String getZipCode() {
		return zipCode;
	}
	
	/**
	 * A missing entry counts as disabled. The reference comparison holds because enablePlatform
	 * only ever stores the Boolean.TRUE constant.
	 */
	public boolean isPlatformEnabled(Platform platform) {
		return Boolean.TRUE == enabledPlatforms.get(platform);
	}

	public AdForm() {

	}

	/**
	 * Only the last entry of the path decides. A path ending in a non-leaf counts as not yet fully
	 * chosen.
	 */
	public boolean isLeafSelected(Platform site) {
		List<Category> selected = categories.get(site);
		if (selected == null || selected.size() == 0)
			return false;
		return selected.get(selected.size() - 1).isLeaf();
	}

	public boolean isUrgent() {
		return urgent;
	}

	public void setAdType(AdType type) {
		this.adType = type;
	}

	public void enablePlatform(Platform platform) {
		enabledPlatforms.put(platform, Boolean.TRUE);
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	/**
	 * A null site is ignored, and a null or empty list drops the path. Either way the platform is
	 * disabled again, so it must be re-enabled after every category change.
	 */
	public void setCategories(Platform site,
			List<Category> categoryList) {
		if (site == null)
			return;
		if (categoryList == null || categoryList.isEmpty()) {
			categories.remove(site);
		} else {
			categories.put(site, categoryList);
		}
		enabledPlatforms.remove(site);
	}

	public void setNote(String text) {

	}

	/**
	 * Values from the old list are copied onto fields with the same key in the new list before it
	 * replaces the old one. Keys missing from the new list lose their values. A null list is
	 * stored as is, and getAdditionalFields then returns an empty list.
	 */
	public void setAdditionalFields(Platform site, List<AdditionalField> list) {
		if (list != null && additionalFields.get(site) != null) {
			for (AdditionalField old : additionalFields.get(site)) {
				for (AdditionalField current : list) {
					if (old.getKey().equals(current.getKey())) {
						current.setValue(old.getValue());
					}
				}
			}
		}
		additionalFields.put(site, list);
	}

	public void setPlatformTitle(Platform site, String title) {
		platformTitles.put(site, title);
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public void setPhone(String phoneNumber) {
		this.phone = phoneNumber;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setSellerType(SellerType sellerType) {
		this.sellerType = sellerType;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public void setPriceType(PriceType priceType) {
		this.priceType = priceType;
	}

	public void setPlatforms(List<Platform> platforms) {
		this.platforms = platforms;
	}

	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void addImage(UploadedImage image) {
		images.add(image);
	}

	public void setSellerName(String sellerName) {
		this.sellerName = sellerName;
	}

	/**
	 * The list is cleared in place before removal, so a caller still holding it from getCategories
	 * sees it emptied.
	 */
	public void clearCategories(Platform site) {
		if (categories.get(site) != null) {
			categories.get(site).clear();
			categories.remove(site);
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public AdType getAdType() {
		return this.adType;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getPriceText() {
		return priceText;
	}

	/**
	 * Returns the first category at that level in path order, or null if there is none or no path.
	 */
	public Category getCategory(Platform platform, int level) {
		if (categories.get(platform) != null)
			for (Category cat : categories.get(platform)) {
				if (cat.getLevel() == level)
					return cat;
			}
		return null;
	}

	/**
	 * A stored path is returned as the live list, so edits change the form. Otherwise the caller
	 * gets a fresh empty list not tied to the form.
	 */
	public List<Category> getCategories(Platform platform) {
		return platform == null || categories.get(platform) == null ? new ArrayList<Category>()
				: categories.get(platform);
	}

	public List<AdditionalField> getAdditionalFields(Platform platform) {
		return additionalFields.get(platform) == null ? new ArrayList<AdditionalField>() : additionalFields
				.get(platform);
	}

	public String getPlatformTitle(Platform platform) {
		return this.platformTitles.get(platform);
	}

	public String getExternalId() {
		return externalId;
	}

	public String getCategoryPath(Platform platform) {
		StringBuffer buffer = new StringBuffer();

		if (categories.get(platform) == null) {
			return "";
		}
		// The limit is checked against the whole buffer, earlier newlines included, and grows by
		// 35 with each break. Example: at 30 chars, a 9-char label gives 39 > 35, so a newline
		// goes in first and the limit becomes 70.
		int limit = 35;
		for (Category category : categories.get(platform)) {
			if (buffer.length() + category.toString().length() > limit) {
				buffer.append("\n");
				buffer.append(category);
				limit = limit + 35;
			} else {
				if (buffer.length() > 0) {
					buffer.append(" ");
				}
				buffer.append(category);
			}
		}
		return buffer.toString();
	}

	public int getPageSize() {
		return pageSize;
	}

	public String getFax() {
		return fax;
	}

	public String getPhone() {
		return phone;
	}

	public String getLocation() {
		return location;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public SellerType getSellerType() {
		return sellerType;
	}

	public int getImageCount() {
		return imageCount;
	}

	public PriceType getPriceType() {
		return priceType;
	}

	public List<Platform> getPlatforms() {
		return platforms;
	}

	/**
	 * Returns the title, which may be null.
	 */
	public String toString() {
		return this.title;
	}

	public String getCity() {
		return city;
	}

	public String getEmail() {
		return email;
	}

	public String getStreet() {
		return street;
	}

	public String getSellerName() {
		return sellerName;
	}

	public String getTitle() {
		return title;
	}

	public List<UploadedImage> getImages() {
		return images;
	}
}
