/*
 * Serializable push payload whose aps block carries an alert text and a comment id.
 */
package com.pelrelix.shok.parsedata;

import java.io.Serializable;

public class PushData implements Serializable {
	private static final long serialVersionUID = -3374090692178676131L;
	public APS aps;

	public class APS{
		public String comment_id;
		public String alert;
	}
}
