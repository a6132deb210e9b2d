/*
 * Whether an ad is posted by a private or a commercial seller; AdForm defaults to PRIVATE.
 */
package de.jaldanex.kleinanzeigen.model;

public enum SellerType {
	PRIVATE, COMMERCIAL;
}
