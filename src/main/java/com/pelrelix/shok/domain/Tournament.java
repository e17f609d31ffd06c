package com.pelrelix.shok.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A tournament from tournaments.json. starting and ending are server timestamps; description is
 * HTML. The categories come from a separate standings call.
 */
public class Tournament implements Serializable {

	private static final long serialVersionUID = 6120948713046278135L;
	private String uid;
	private String name;
	private String description;
	private String starting;
	private String ending;
	private ArrayList<ImageItem> images;
	private ArrayList<Category> category;

	public String getUid() {
		return uid;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public String getStarting() {
		return starting;
	}
	public String getEnding() {
		return ending;
	}
	public ArrayList<ImageItem> getImages() {
		// Lazily creates an empty list so callers never get null.
		if(images == null)
			images = new ArrayList<ImageItem>();
		return images;
	}
	public ArrayList<Category> getCategory() {
		// Empty, not null, when the standings call failed or sent no categories.
		if(category == null)
			category = new ArrayList<Category>();
		return category;
	}
	public void setCategory(ArrayList<Category> category) {
		this.category = category;
	}
}
