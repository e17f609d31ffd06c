/*
 * Concrete list of strings, used as the result class of the fish request.
 */
package com.pelrelix.shok.parsedata;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = -7980561179973501506L;
}
