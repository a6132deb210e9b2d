/*
 * Holds a message, its id and a latest-version number, all fixed by the constructor. Only
 * properties can be changed later, through setProperties.
 */
package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * The message of the day. properties stays null until set.
 */
public class SearchPage implements Serializable {

	private String message;

	private int id;

	private int latestVersion;

	private Properties properties;

	public SearchPage(String message, Date date, int id, int latestVersion) {
		super();
		this.message = message;
		this.id = id;
		this.latestVersion = latestVersion;
	}

	public int getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public Properties getProperties() {
		return properties;
	}

	public int getLatestVersion() {
		return latestVersion;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

}
