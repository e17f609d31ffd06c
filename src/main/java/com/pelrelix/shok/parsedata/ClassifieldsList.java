/*
 * Concrete list type of Classifields, the result class of the classifieds request.
 */
package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.Classifields;

import java.util.ArrayList;

public class ClassifieldsList extends ArrayList<Classifields> {
	private static final long serialVersionUID = 1183655943294880125L;
}
