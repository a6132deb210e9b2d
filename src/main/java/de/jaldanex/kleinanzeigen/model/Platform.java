/*
 * Lists the supported ad platforms, each with a short and a full display name.
 * SearchAgent.toString prints the full names, and Category.fromXml falls back to EBAY.
 */
package de.jaldanex.kleinanzeigen.model;

public enum Platform {
	EBAY("eBay® Kl.", "eBay® Kleinanzeigen", "http://m.kleinanzeigen.ebay.de"), 
	DHD24("dhd 24®","dhd 24®", "http://www.dhd24.de"), 
	MARKT_DE("markt.de", "markt.de", "http://www.markt.de"), 
	QUOKA("Quoka®", "Quoka®", "http://www.quoka.de");
	
	String shortName;
	String fullName;
	
	public String getFullName() {
		return fullName;
	}
	public String getShortName() {
		return shortName;
	}
	
	private Platform(String shortName, String fullName, String baseUrl) {
		this.fullName = fullName;
		this.shortName = shortName;
	}
	
}
