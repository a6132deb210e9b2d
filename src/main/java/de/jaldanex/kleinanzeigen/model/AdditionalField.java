/*
 * Describes one extra input of an ad form for a given platform: key, label, required flag, type,
 * the entered value and optional named attributes. toXml writes only key and value inside an
 * additional_field element, and fromXml reads them back with regular expressions. Label, type,
 * required flag and attributes therefore do not survive the round trip.
 */
package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdditionalField implements Serializable {

	/**
	 * Non-greedy and without DOTALL, so a key containing a line break does not match.
	 */
	private static final Pattern keyPattern = Pattern.compile("<key>(.*?)</key>");

	/**
	 * DOTALL lets the value span lines, and the non-greedy group stops at the first closing tag.
	 */
	private static final Pattern valuePattern = Pattern.compile("<value>(.*?)</value>", Pattern.DOTALL);

	public enum FieldType {
		TEXT, DROPDOWN;
	}

	private Map<String, String> attributes;

	private FieldType type;

	private String key;

	private final String label;

	private boolean required;

	private String value;

	public AdditionalField(String key, String label, boolean required) {
		super();
		this.key = key;
		this.label = label;
		this.required = required;
	}

	public void addAttribute(String key, String value) {
		// Blank values and blank names are dropped silently. The map is created only for the first
		// accepted attribute, so it stays null for a field that has none.
		if (value == null || value.trim().length() == 0)
			return;
		if (key == null || key.trim().length() == 0)
			return;
		if (attributes == null)
			attributes = new HashMap<String, String>();
		attributes.put(key, value);
	}

	public String getLabel() {
		return label;
	}

	public String getKey() {
		return key;
	}

	public Collection<String> getAttributeNames() {
		// Returns a sorted copy of the names, or null, not an empty list, when no attribute was
		// ever added.
		if (attributes != null) {
			ArrayList<String> list = new ArrayList<String>(attributes.keySet());
			Collections.sort(list);
			return list;
		}
		return null;
	}

	public FieldType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getAttribute(String key) {
		if (attributes != null)
			return attributes.get(key);
		return null;
	}

	public boolean isRequired() {
		return required;
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<additional_field>");
		sb.append("<key>").append(key).append("</key>");
		sb.append("<value>");
		// StringBuilder writes a null value as the text null, which fromXml then reads back as
		// that string.
		sb.append(value);
		sb.append("</value>");
		sb.append("</additional_field>");
		return sb.toString();
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public static AdditionalField fromXml(String xml) {
		Matcher keyMatcher = keyPattern.matcher(xml);
		Matcher valueMatcher = valuePattern.matcher(xml);
		// Both tags must be found, otherwise the result is null. The rebuilt field gets an empty
		// label and required set to false.
		if (keyMatcher.find() && valueMatcher.find()) {
			AdditionalField field = new AdditionalField(keyMatcher.group(1), "", false);
			field.setValue(valueMatcher.group(1));
			return field;
		} else {
			return null;
		}
	}

}
