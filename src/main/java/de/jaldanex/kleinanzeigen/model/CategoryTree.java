package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Flat list of categories under one root id. The two-argument constructor keeps the passed list
 * itself, so a null list makes isEmpty and getCategoryCount throw.
 */
public class CategoryTree implements Serializable {

	private List<Category> categories = new ArrayList<Category>();

	private String rootId;

	public CategoryTree() {

	}

	public List<Category> getCategories() {
		return categories;
	}

	public String getRootId() {
		return rootId;
	}

	public boolean isEmpty() {
		return categories.isEmpty();
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	public CategoryTree(String rootId, List<Category> categories) {
		super();
		this.rootId = rootId;
		this.categories = categories;
	}

	public int getCategoryCount() {
		return categories.size();
	}
}
