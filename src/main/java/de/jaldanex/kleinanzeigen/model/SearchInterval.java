/*
 * Repeat intervals for saved searches in milliseconds, with DISABLED at 0. fromIndex and toIndex
 * map list positions 0 to 5 onto the intervals of 1 to 24 hours. isExpired reports whether more
 * than one interval has passed since a given time.
 */
package de.jaldanex.kleinanzeigen.model;

public enum SearchInterval {
	DISABLED(0),
	HOURS_1(1000 * 60 * 60),
	HOURS_2(1000 * 60 * 60 * 2),
	HOURS_4(1000 * 60 * 60 * 4),
	HOURS_8(1000 * 60 * 60 * 8),
	HOURS_12(1000 * 60 * 60 * 12),
	HOURS_24(1000 * 60 * 60 * 24);

	private final long millis;

	SearchInterval(long millis) {
		this.millis = millis;
	}

	public static SearchInterval fromIndex(int index) {
		switch (index) {
		case 0:
			return HOURS_1;
		case 1:
			return HOURS_2;
		case 2:
			return HOURS_4;
		case 3:
			return HOURS_8;
		case 4:
			return HOURS_12;
		default:
			return HOURS_24;
		}
	}
	
	/**
	 * The inverse of fromIndex for the five shorter intervals; every other constant yields 5.
	 */
	public static int toIndex(SearchInterval interval) {
		switch (interval) {
		case HOURS_1:
			return 0;
		case HOURS_2:
			return 1;
		case HOURS_4:
			return 2;
		case HOURS_8:
			return 3;
		case HOURS_12:
			return 4;
		default:
			return 5;
		}
	}

	public long getHours() {
		return millis / (1000 * 60 * 60);
	}

	public boolean isExpired(long last) {
		// With a millis value of 0, DISABLED never expires.
		if (this.millis <= 0)
			return false;
		// Example: HOURS_1 with a last run 7,200,000 ms ago gives true, since that exceeds
		// 3,600,000.
		return System.currentTimeMillis() - last > this.millis;
	}

}
