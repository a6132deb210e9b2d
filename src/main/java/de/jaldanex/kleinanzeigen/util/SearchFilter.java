package de.jaldanex.kleinanzeigen.util;

import de.jaldanex.kleinanzeigen.model.AdType;
import de.jaldanex.kleinanzeigen.model.Platform;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;

/**
 * The filter of a search: price bounds (-1 means no bound), offer or wanted, page size, pictures
 * only, and the sites to search.
 */
public class SearchFilter implements Serializable {

	private int minPrice = -1;

	private int maxPrice = -1;

	private int pageSize = 50;

	private AdType adType = AdType.OFFER;

	/**
	 * Only ads with a picture.
	 */
	private boolean privateOnly;

	private final EnumSet<Platform> categories = EnumSet.allOf(Platform.class);

	public int getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(int minPrice) {
		this.minPrice = minPrice;
	}

	public int getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(int maxPrice) {
		this.maxPrice = maxPrice;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public AdType getAdType() {
		return adType;
	}

	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	public boolean getPrivateOnly() {
		return privateOnly;
	}

	public void setPrivateOnly(boolean privateOnly) {
		this.privateOnly = privateOnly;
	}

	/**
	 * The enabled sites, in the enum's order.
	 */
	public Collection<Platform> getCategories() {
		return categories;
	}

	public void setCategoryEnabled(Platform platform, boolean enabled) {
		if (enabled) {
			categories.add(platform);
		} else {
			categories.remove(platform);
		}
	}

	public boolean hasActiveFilters() {
		return minPrice > -1 || maxPrice > -1 || adType != AdType.OFFER || privateOnly
				|| categories.size() < Platform.values().length;
	}
}
