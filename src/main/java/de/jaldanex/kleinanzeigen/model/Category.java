/*
 * Represents one node in a platform's category hierarchy: id, display value, level, leaf flag and
 * an optional post parameter, all fixed at construction. toXml and fromXml write and read a flat
 * tag string, and fromXml falls back to defaults for any missing tag. Ordering compares display
 * values ignoring case. toString marks non-leaf entries with an arrow, which is the text
 * AdForm.getCategoryPath shows.
 */
package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Category implements Serializable, Comparable<Category> {

	/**
	 * Every pattern needs at least one character between the tags, so an empty tag such as
	 * <id></id> does not match and fromXml uses the default.
	 */
	private static Pattern idPattern = Pattern.compile("<id>(.+?)</id>");

	private static Pattern levelPattern = Pattern.compile("<level>(.+?)</level>");

	private static Pattern leafPattern = Pattern.compile("<leaf>(.+?)</leaf>");

	private static Pattern valuePattern = Pattern.compile("<value>(.+?)</value>");

	private static Pattern sitePattern = Pattern.compile("<site>(.+?)</site>");

	private static Pattern postParamPattern = Pattern.compile("<post_param>(.+?)</post_param>");

	private int level;

	private String id;

	private String value;

	private boolean leaf;

	private String postParam;

	private final Platform site;

	public Category(Platform site, String id, String value, int level, boolean leaf) {
		this.site = site;
		this.id = id;
		// Removes the two-character sequence backslash and t, not real tab characters. A null
		// value throws NullPointerException here.
		this.value = value.replace("\\t", "");
		this.leaf = leaf;
		this.level = level;
	}

	public Category(Platform site, String id, String value, String postParam, int level, boolean leaf) {
		this.site = site;
		this.id = id;
		this.value = value.replace("\\t", "");
		this.postParam = postParam;
		this.leaf = leaf;
		this.level = level;
	}

	public String getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public String getPostParam() {
		return postParam;
	}

	public Platform getSite() {
		return site;
	}

	public String getValue() {
		return value;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public int compareTo(Category another) {
		return this.value.compareToIgnoreCase(another.getValue());
	}

	public static Category fromXml(String xml) {

		Matcher m = idPattern.matcher(xml);
		// A missing id, value or post parameter tag yields an empty string.
		String id = m.find() ? new String(m.group(1)) : "";

		m = valuePattern.matcher(xml);
		String value = m.find() ? new String(m.group(1)) : "";

		m = postParamPattern.matcher(xml);
		String post = m.find() ? new String(m.group(1)) : "";

		m = levelPattern.matcher(xml);

		int level = 0;
		try {
			// A level that is not a number leaves 0, because the catch swallows the parse error.
			level = m.find() ? Integer.parseInt(new String(m.group(1))) : 0;
		} catch (Exception ex) {
		}
		m = leafPattern.matcher(xml);
		// Boolean.parseBoolean gives true only for true in any letter case; any other text, or no
		// tag, gives false.
		boolean leaf = m.find() ? Boolean.parseBoolean(new String(m.group(1))) : false;
		m = sitePattern.matcher(xml);
		// Without a site tag the platform defaults to EBAY. An unknown name makes Platform.valueOf
		// throw IllegalArgumentException, which is not caught here.
		Platform platform = m.find() ? Platform.valueOf(new String(m.group(1))) : Platform.EBAY;
		// post is never null at this point, so a category read from XML always has a post
		// parameter, possibly empty, and toXml will then write the tag.
		return new Category(platform, id, value, post, level, leaf);
	}

	public String toXml() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<category>");
		buffer.append("<id>");
		buffer.append(id);
		buffer.append("</id>");
		buffer.append("<value>");
		buffer.append(value);
		buffer.append("</value>");
		// The tag is left out only when postParam is null, as with the constructor that takes no
		// postParam.
		if (postParam != null) {
			buffer.append("<post_param>");
			buffer.append(postParam);
			buffer.append("</post_param>");
		}
		buffer.append("<level>").append(level).append("</level>");
		buffer.append("<leaf>").append(leaf).append("</leaf>");
		buffer.append("<site>").append(site.name()).append("</site>");
		buffer.append("</category>");
		return buffer.toString();
	}

	@Override
	public String toString() {
		return leaf ? value : value + " ▶";
	}

}
