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
	private boolean picturesOnly;

	private final EnumSet<Platform> platforms = EnumSet.allOf(Platform.class);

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

	public boolean getPicturesOnly() {
		return picturesOnly;
	}

	public void setPicturesOnly(boolean picturesOnly) {
		this.picturesOnly = picturesOnly;
	}

	/**
	 * The enabled sites, in the enum's order.
	 */
	public Collection<Platform> getPlatforms() {
		return platforms;
	}

	public void setPlatformEnabled(Platform platform, boolean enabled) {
		if (enabled) {
			platforms.add(platform);
		} else {
			platforms.remove(platform);
		}
	}

	public boolean hasActiveFilters() {
		return minPrice > -1 || maxPrice > -1 || adType != AdType.OFFER || picturesOnly
				|| platforms.size() < Platform.values().length;
	}
}
