package de.jaldanex.kleinanzeigen.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * Paging info for one result page. pageNumber comes from currentPage, and responseHeaders stays
 * null until set.
 */
public class SearchPage implements Serializable {

	private String query;

	private int pageNumber;

	private int pageCount;

	private Properties responseHeaders;

	public SearchPage(String query, Date date, int currentPage, int pageCount) {
		super();
		this.query = query;
		this.pageNumber = currentPage;
		this.pageCount = pageCount;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public String getQuery() {
		return query;
	}

	public Properties getResponseHeaders() {
		return responseHeaders;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setResponseHeaders(Properties responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

}
