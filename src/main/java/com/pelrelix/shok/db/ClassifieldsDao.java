/*
 * Gives the Classifields table the stock ORMLite Android DAO behaviour with no extra queries; both
 * constructors just pass their arguments to the base class.
 */
package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.Classifields;
import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class ClassifieldsDao extends AndroidBaseDaoImpl<Classifields, Integer> implements IClassifieldsDao {

    public ClassifieldsDao(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, Classifields.class);
    }

    /**
     * Uses a table config supplied by the caller instead of one derived from the Classifields
     * class.
     */
    public ClassifieldsDao(ConnectionSource connectionSource,
            DatabaseTableConfig<Classifields> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

}
