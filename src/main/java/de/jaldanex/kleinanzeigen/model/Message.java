/*
 * Pairs a text with the platform it concerns; AdList collects these alongside its ads.
 */
package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;

public class Message implements Serializable {

	private Platform platform;

	private String text;

	public String getText() {
		return text;
	}

	public Platform getPlatform() {
		return platform;
	}

	
	public static enum Severity {
		ERROR, WARNING, INFO;
	}

	public Message(Platform platform, Severity severity, String text) {
		this.platform = platform;
		this.text = text;
	}

}
