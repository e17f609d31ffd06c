package com.pelrelix.shok.adapter;

import android.database.Cursor;

import java.sql.SQLException;

/**
 * Implementations signal query failures with java.sql.SQLException, not an Android database
 * exception.
 */
public interface IDatabaseFilter {
	/**
	 * Query for cursor with filter using constraints
	 * @param constraints Characteres to query in database
	 * @return Return cursor from database
	 */
	public Cursor filter(CharSequence constraints) throws SQLException;
}
