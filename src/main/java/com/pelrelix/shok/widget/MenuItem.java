package com.pelrelix.shok.widget;

/**
 * An overflow menu entry: icon, icon while selected, and label.
 */
public class MenuItem {
	private int image;
	private int imageHover;
	private String text;

	public MenuItem(int image, int imageHover, String text) {
		this.image = image;
		this.imageHover = imageHover;
		this.text = text;
	}

	public int getImage() {
		return image;
	}

	public int getImageHover() {
		return imageHover;
	}

	public String getText() {
		return text;
	}
}
