/*
 * Event carrying the uploaded Wall; setWall returns this, so one expression can build the event
 * and set its wall.
 */
package com.pelrelix.shok.event;

import com.pelrelix.shok.domain.Wall;

public class UploadWallCompleted {
	private Wall wall;

	public Wall getWall() {
		return wall;
	}

	public UploadWallCompleted setWall(Wall wall) {
		this.wall = wall;
		return this;
	}
	
}
