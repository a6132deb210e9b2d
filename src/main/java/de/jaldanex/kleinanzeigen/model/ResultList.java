/*
 * Wraps a raw, untyped list. The reference is kept as given, so later changes to that list show
 * through getItems.
 */
package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.List;

public class ResultList implements Serializable {

	private final List items;

	public ResultList(List items) {
		this.items = items;
	}

	public List getItems() {
		return items;
	}
}
