/*
 * Event that pairs an ImageItem with a GalleryItem group, both given to the constructor.
 * Subscribers read the pair through the getters, and either value can be replaced later through
 * its setter.
 */
package com.pelrelix.shok.event;

import com.pelrelix.shok.domain.GalleryItem;
import com.pelrelix.shok.domain.ImageItem;

public class ViewPhotoDetail {
	private ImageItem image;
	private GalleryItem group;
	
	public ViewPhotoDetail(ImageItem image, GalleryItem group) {
		setImage(image);
		setGroup(group);
	}

	public ImageItem getImage() {
		return image;
	}

	public void setImage(ImageItem image) {
		this.image = image;
	}

	public GalleryItem getGroup() {
		return group;
	}

	public void setGroup(GalleryItem group) {
		this.group = group;
	}
}
