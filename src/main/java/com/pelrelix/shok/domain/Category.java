/*
 * Holds one category of a standings list as Gson fills it from JSON, with the annotated fields
 * mapped to keys such as category_name and category_order. Two categories are equal by uid and
 * name together, and hashCode uses the same two values. The standings getter creates the list
 * lazily, so it never returns null.
 */
package com.pelrelix.shok.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {
	private static final long serialVersionUID = 7026900559471249526L;
	private String uid;
	@SerializedName("category_name") private String name;
	private ArrayList<Standing> standings;
	@SerializedName("category_order") private int order;
	private String tournamentEnding;
	private String photo;
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * A category deserialized without standings gets an empty list that is stored in the field, so
	 * items later added to the returned list stay on the object.
	 */
	public ArrayList<Standing> getStandings() {
		if(standings == null)
			standings = new ArrayList<Standing>();
		return standings;
	}
	public void setStandings(ArrayList<Standing> standings) {
		this.standings = standings;
	}
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if(o instanceof Category) {
			Category other = (Category)o;
			// If uid or name is null on either side, the result is false; the values are compared
			// only when all four are present.
			if(other.getName() != null && getName() != null && other.getUid() != null && getUid() != null) {
				result = other.getName().equals(getName()) && other.getUid().equals(getUid());
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// Adds the parts instead of multiplying them: uid "a" (hash 97) and name "b" (hash 98)
		// give 17 + 97 + 98 = 212. A null uid adds 15 and a null name adds 18.
		int hash = 17;
		hash = hash + ((getUid() == null)? 15 : getUid().hashCode());
		hash = hash + ((getName() == null)? 18 : getName().hashCode());
		return hash;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public String getTournamentEnding() {
		return tournamentEnding;
	}
	public void setTournamentEnding(String tournamentEnding) {
		this.tournamentEnding = tournamentEnding;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	
}
