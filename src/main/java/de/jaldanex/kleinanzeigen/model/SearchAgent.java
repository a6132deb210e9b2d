/*
 * Describes a saved search: name, query, radius, repeat interval, filter and the time of its last
 * run, all fixed at construction. toString builds a German summary in three lines: the quoted
 * query; then interval, radius, price bounds, photo flag and page size; then the full names of the
 * filter's platforms.
 */
package de.jaldanex.kleinanzeigen.model;

import de.jaldanex.kleinanzeigen.util.SearchFilter;
import java.io.Serializable;
import java.util.Iterator;

public class SearchAgent implements Serializable {

	private String name;

	private String query;

	private int radius;

	private SearchInterval interval;

	private SearchFilter filter;

	private long lastRun;

	public SearchAgent(String name, String query, int radius, SearchInterval interval, SearchFilter filter, long lastRun) {
		this.name = name;
		this.query = query;
		this.radius = radius;
		this.interval = interval;
		this.filter = filter;
		this.lastRun = lastRun;
	}

	public SearchFilter getFilter() {
		return filter;
	}

	public SearchInterval getInterval() {
		return interval;
	}

	public long getLastRun() {
		return lastRun;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	public int getRadius() {
		return radius;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("Suche nach: '");
		buffer.append(this.query);
		buffer.append("'\n");
		// DISABLED has no hours part, so the interval text is left out for it.
		if (interval != SearchInterval.DISABLED) {
			buffer.append("alle ");
			buffer.append(interval.getHours());
			buffer.append(" Std, ");
		}
		// A radius of Integer.MAX_VALUE means no limit and prints the nationwide label instead of
		// +N km.
		buffer.append((radius < Integer.MAX_VALUE) ? "+" + radius + "km, " : "deutschlandweit, ");
		// A bound of 0 or below is left out, so 0 means no bound.
		if (filter.getMinPrice()>0) {
			buffer.append("min ");
			buffer.append(filter.getMinPrice());
			buffer.append(" €, ");
		}
		if (filter.getMaxPrice()>0) {
			buffer.append("max ");
			buffer.append(filter.getMaxPrice());
			buffer.append(" €, ");
		}
		if (filter.getPicturesOnly()) {
			buffer.append("nur mit Foto, ");
		}
		buffer.append(filter.getPageSize());
		buffer.append(" Artikel pro Seite\n");
		
		// A separator goes only between names, so the list has no trailing comma.
		for (Iterator<Platform> it = filter.getPlatforms().iterator();it.hasNext();) {
			buffer.append(it.next().getFullName());
			if (it.hasNext()) buffer.append(", ");
		}
		return buffer.toString();
	}

}
