/*
 * Whether a form offers an item or looks for one; AdForm defaults to OFFER.
 */
package de.jaldanex.kleinanzeigen.model;

public enum AdType {
	OFFER, WANTED
}
