/*
 * Concrete list type of GalleryItem, the result class of the gallery request.
 */
package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.GalleryItem;

import java.util.ArrayList;

public class GalleryList extends ArrayList<GalleryItem> {
	private static final long serialVersionUID = -3816788415529965441L;
}
