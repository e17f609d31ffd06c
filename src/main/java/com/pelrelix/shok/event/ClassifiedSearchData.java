package com.pelrelix.shok.event;

/**
 * Posted when a classifieds search is submitted, carrying the search text.
 */
public class ClassifiedSearchData {
	private String searchTerm;
	
	public ClassifiedSearchData(String searchTerm) {
		setSearchTerm(searchTerm);
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
}
