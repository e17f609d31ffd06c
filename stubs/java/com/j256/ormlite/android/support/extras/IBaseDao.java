// Stand-in for the OrmLite Android "support extras" add-on (IBaseDao), which no served
// repository offers. Written for this app from its callers; this is not the real library.
package com.j256.ormlite.android.support.extras;

import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

/**
 * An OrmLite Dao that can also run a prepared query as an Android Cursor.
 */
public interface IBaseDao<T, ID> extends Dao<T, ID> {

    /**
     * Runs the query and returns the raw cursor over its rows (all columns of the table).
     */
    Cursor getCursor(PreparedQuery<T> query) throws SQLException;
}
