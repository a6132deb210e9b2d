/*
 * Collects everything entered for one ad to be posted: shared text, contact and price fields,
 * uploaded images, and per-platform maps for the chosen categories, extra fields, e-mail and
 * enabled flag. A platform's category list is treated as a path: isLeafSelected looks only at its
 * last entry, and getCategoryPath renders it in lines of about 35 characters. Setting a platform's
 * categories clears its enabled flag, so enablePlatform has to be called again afterwards.
 * Replacing a platform's additional fields carries over the values of fields whose keys match the
 * old list.
 */
package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdForm implements Serializable {

	private AdType adType = AdType.OFFER;

	private String title;

	private String captchaChallenge;

	private String captchaResponse;

	private String password;

	private String zipCode;

	private String description;

	private String street;

	private String contactName;

	private SellerType sellerType = SellerType.PRIVATE;

	private boolean showMap;

	private PriceType priceType = PriceType.NEGOTIABLE;

	private List<UploadedImage> images = new ArrayList<UploadedImage>();

	private String imprint;

	private String phone;

	private String phonePrefix;

	private String houseNumber;

	private List<Platform> platforms = new ArrayList<Platform>();

	/**
	 * A platform with no chosen category has no entry at all, because setCategories and
	 * clearCategories remove the key instead of storing an empty list.
	 */
	private Map<Platform, List<Category>> categories = new HashMap<Platform, List<Category>>();

	private Map<Platform, String> platformEmails = new HashMap<Platform, String>();

	private HashMap<Platform, List<AdditionalField>> additionalFields = new HashMap<Platform, List<AdditionalField>>();

	private String footer;

	/**
	 * Only entries holding Boolean.TRUE count as enabled; a missing key reads as disabled in
	 * isPlatformEnabled.
	 */
	private HashMap<Platform, Boolean> enabledPlatforms = new HashMap<Platform, Boolean>();

	private int galleryImageIndex;

	private int price;

	public String getZipCode() {
		return zipCode;
	}
	
	public boolean isPlatformEnabled(Platform platform) {
		// Compares by reference against Boolean.TRUE, which is the only instance enablePlatform
		// stores, so a platform counts as enabled from enablePlatform until the next setCategories
		// call for it.
		return Boolean.TRUE == enabledPlatforms.get(platform);
	}

	public AdForm() {

	}

	public boolean isLeafSelected(Platform site) {
		// A missing or empty path means nothing is chosen yet, so the result is false; otherwise
		// only the last category decides. For example, a path whose last entry has leaf set gives
		// true, and one ending in a non-leaf entry gives false.
		List<Category> selected = categories.get(site);
		if (selected == null || selected.size() == 0)
			return false;
		return selected.get(selected.size() - 1).isLeaf();
	}

	public boolean isShowMap() {
		return showMap;
	}

	public void setAdType(AdType type) {
		this.adType = type;
	}

	public void enablePlatform(Platform platform) {
		enabledPlatforms.put(platform, Boolean.TRUE);
	}

	public void setCaptchaChallenge(String captchaChallenge) {
		this.captchaChallenge = captchaChallenge;
	}

	public void setCaptchaResponse(String captchaResponse) {
		this.captchaResponse = captchaResponse;
	}

	public void setCategories(Platform site,
			List<Category> categoryList) {
		// A null platform is ignored entirely, so neither map is touched.
		if (site == null)
			return;
		// An empty list is treated like null and removes the entry, so stored paths are never
		// empty.
		if (categoryList == null || categoryList.isEmpty()) {
			categories.remove(site);
		} else {
			categories.put(site, categoryList);
		}
		// Runs in both branches, so any category change leaves the platform disabled until
		// enablePlatform is called again.
		enabledPlatforms.remove(site);
	}

	public void setNote(String text) {

	}

	public void setAdditionalFields(Platform site, List<AdditionalField> list) {
		// Values are copied only when both the new list and an old list exist. For every pair with
		// equal keys, the old value overwrites the new field's value, so input already typed
		// survives a refreshed field list. The new list is then stored as given; passing null
		// stores null, which getAdditionalFields turns into an empty list.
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

	public void setPlatformEmail(Platform site, String email) {
		platformEmails.put(site, email);
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public void setGalleryImageIndex(int galleryImageIndex) {
		this.galleryImageIndex = galleryImageIndex;
	}

	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	public void setImprint(String imprint) {
		this.imprint = imprint;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSellerType(SellerType sellerType) {
		this.sellerType = sellerType;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setPriceType(PriceType priceType) {
		this.priceType = priceType;
	}

	public void setPlatforms(List<Platform> platforms) {
		this.platforms = platforms;
	}

	public void setShowMap(boolean showMap) {
		this.showMap = showMap;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhonePrefix(String phonePrefix) {
		this.phonePrefix = phonePrefix;
	}

	public void addImage(UploadedImage image) {
		images.add(image);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void clearCategories(Platform site) {
		// Empties the stored list before dropping it, so a caller still holding that list sees it
		// emptied too. The enabled flag is left as it was.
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

	public String getCaptchaChallenge() {
		return captchaChallenge;
	}

	public String getCaptchaResponse() {
		return captchaResponse;
	}

	public Category getCategory(Platform platform, int level) {
		// Scans in list order and returns the first entry whose level matches. Returns null when
		// the platform has no path or no entry has that level.
		if (categories.get(platform) != null)
			for (Category cat : categories.get(platform)) {
				if (cat.getLevel() == level)
					return cat;
			}
		return null;
	}

	public List<Category> getCategories(Platform platform) {
		// The empty list for a null or unknown platform is new on each call and is not stored, so
		// adding to it does not change the form.
		return platform == null || categories.get(platform) == null ? new ArrayList<Category>()
				: categories.get(platform);
	}

	public List<AdditionalField> getAdditionalFields(Platform platform) {
		// As with categories, a missing entry yields a fresh, unstored empty list.
		return additionalFields.get(platform) == null ? new ArrayList<AdditionalField>() : additionalFields
				.get(platform);
	}

	public String getPlatformEmail(Platform platform) {
		return this.platformEmails.get(platform);
	}

	public String getFooter() {
		return footer;
	}

	public String getCategoryPath(Platform platform) {
		// Joins the categories' toString labels, so non-leaf ones end in the arrow marker, with
		// spaces between them. When the next label would push the whole buffer, earlier lines and
		// newlines included, past the limit, it starts a new line and the limit grows by 35.
		// Example with labels of 20, 10 and 12 characters: 20 fits; 20+10=30 fits, so a space is
		// added and the buffer reaches 31; 31+12=43>35, so a newline and the label are appended
		// and the limit becomes 70.
		StringBuffer buffer = new StringBuffer();

		if (categories.get(platform) == null) {
			return "";
		}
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

	public int getGalleryImageIndex() {
		return galleryImageIndex;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public String getImprint() {
		return imprint;
	}

	public String getContactName() {
		return contactName;
	}

	public String getPassword() {
		return password;
	}

	public SellerType getSellerType() {
		return sellerType;
	}

	public int getPrice() {
		return price;
	}

	public PriceType getPriceType() {
		return priceType;
	}

	public List<Platform> getPlatforms() {
		return platforms;
	}

	/**
	 * Returns the title, so a form without a title prints as null.
	 */
	public String toString() {
		return this.title;
	}

	public String getStreet() {
		return street;
	}

	public String getPhone() {
		return phone;
	}

	public String getPhonePrefix() {
		return phonePrefix;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	public List<UploadedImage> getImages() {
		return images;
	}
}
