/*
 * Price kinds, each with a long and a short display label; Ad and AdForm default to NEGOTIABLE.
 */
package de.jaldanex.kleinanzeigen.model;

public enum PriceType {
	
	FIXED("Festpreis", "FP"), NEGOTIABLE("VB","VB"), GIVE_AWAY("zu verschenken","kostenlos");
	
	private PriceType(String label, String shortLabel) {
		this.label = label;
		this.shortLabel = shortLabel;
	}

	public String getLabel() {
		return label;
	}

	String label;

	public String getShortLabel() {
		return shortLabel;
	}

	String shortLabel;
}
