/*
 * The two states an AdDraft can hold in its state field.
 */
package de.jaldanex.kleinanzeigen.model;

public enum AdState {
	OUTDATED, REVIEWING
}
