// Stand-in for the OrmLite Android "support extras" add-on (AndroidBaseDaoImpl), which no served
// repository offers. Written for this app from its callers; this is not the real library.
package com.j256.ormlite.android.support.extras;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * BaseDaoImpl plus getCursor, for DAOs whose queries feed CursorAdapters.
 */
public abstract class AndroidBaseDaoImpl<T, ID> extends BaseDaoImpl<T, ID> implements IBaseDao<T, ID> {

    protected AndroidBaseDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    protected AndroidBaseDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * The cursor is opened at once; the caller closes it (a CursorAdapter does when it swaps it
     * out).
     */
    @Override
    public Cursor getCursor(PreparedQuery<T> query) throws SQLException {
        DatabaseConnection connection = connectionSource.getReadOnlyConnection(getTableName());
        try {
            AndroidCompiledStatement statement =
                    (AndroidCompiledStatement) query.compile(connection, StatementType.SELECT);
            return statement.getCursor();
        } finally {
            connectionSource.releaseConnection(connection);
        }
    }
}
