/*
 * Concrete list type of Wall, the result class of the wall request.
 */
package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.Wall;

import java.util.ArrayList;

public class WallList extends ArrayList<Wall> {
	private static final long serialVersionUID = 9109046262862745034L;
}
