/*
 * Event posted by ClassifieldsFragment when the upload screen returns a new item, carrying that
 * item to bus subscribers.
 */
package com.pelrelix.shok.event;

import com.pelrelix.shok.domain.Classifields;

public class AddNewClassifield {
	private Classifields item;
	
	public AddNewClassifield(Classifields item) {
		setItem(item);
	}

	public Classifields getItem() {
		return item;
	}

	public void setItem(Classifields item) {
		this.item = item;
	}
}
