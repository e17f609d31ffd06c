package com.pelrelix.shok.event;

/**
 * Posted when a wall search is submitted, carrying the search text.
 */
public class SearchData {
	private String searchTerm;
	
	public SearchData(String searchTerm) {
		setSearchTerm(searchTerm);
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
}
