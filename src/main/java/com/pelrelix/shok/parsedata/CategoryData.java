package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.Standing;

import java.util.ArrayList;

/**
 * Reply of category_standings.json: one category's standings.
 */
public class CategoryData {
	private ArrayList<Standing> standings;

	public ArrayList<Standing> getStandings() {
		return standings;
	}
}
