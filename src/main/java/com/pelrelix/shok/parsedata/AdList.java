/*
 * Concrete list type of Ad, so a request can name it as its result class.
 */
package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.Ad;

import java.util.ArrayList;

public class AdList extends ArrayList<Ad> {
	private static final long serialVersionUID = 1036714399923494847L;
}
