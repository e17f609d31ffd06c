/*
 * Gives the Wall table the stock ORMLite Android DAO behaviour with no extra queries; the
 * constructors only forward to the base class.
 */
package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.Wall;
import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class WallDao extends AndroidBaseDaoImpl<Wall, Integer> implements IWallDao {

    public WallDao(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, Wall.class);
    }

    /**
     * Takes a table config built by the caller in place of one derived from the Wall class.
     */
    public WallDao(ConnectionSource connectionSource,
            DatabaseTableConfig<Wall> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

}
