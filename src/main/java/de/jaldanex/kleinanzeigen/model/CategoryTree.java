package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Flat list of categories under one parent, whose name is the title. The two-argument constructor
 * keeps the passed list itself, so a null list makes isEmpty and getCategoryCount throw.
 */
public class CategoryTree implements Serializable {

	private List<Category> categories = new ArrayList<Category>();

	private String title;

	public CategoryTree() {

	}

	public List<Category> getCategories() {
		return categories;
	}

	public String getTitle() {
		return title;
	}

	public boolean isEmpty() {
		return categories.isEmpty();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public CategoryTree(String title, List<Category> categories) {
		super();
		this.title = title;
		this.categories = categories;
	}

	public int getCategoryCount() {
		return categories.size();
	}
}
