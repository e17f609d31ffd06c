/*
 * Concrete list type of CameraRollItem, the result class of the local gallery request.
 */
package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.CameraRollItem;

import java.util.ArrayList;

public class CameraRollItemList extends ArrayList<CameraRollItem> {
	private static final long serialVersionUID = 468593958462912943L;
}
