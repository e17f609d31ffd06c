package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.Category;

import java.util.ArrayList;

/**
 * Reply of standings.json: a tournament's categories and its ending time.
 */
public class StandingData {
	private ArrayList<Category> categories;
	private String ending;

	public ArrayList<Category> getCategories() {
		return categories;
	}
	public String getEnding() {
		return ending;
	}
}
