/*
 * Reads and updates the Account table through ORMLite query and update builders. It counts rows,
 * finds the row whose default_addr column is true, and sets that column on every row at once. Each
 * method catches SQLException, prints it and falls back to a neutral result (no change, zero or
 * null), so callers cannot tell a failure from an empty table.
 */
package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.Account;
import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class AddressDao extends AndroidBaseDaoImpl<Account, Integer> implements IAddressDao {

    public AddressDao(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, Account.class);
    }

    public AddressDao(ConnectionSource connectionSource,
            DatabaseTableConfig<Account> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public void setDefaultForAll( boolean defaultAddress) {
        try {
            // The count is taken first so the update runs only when at least one row exists; with
            // no rows the method does nothing.
            QueryBuilder<Account, Integer> countBuilder =queryBuilder().setCountOf(true);
            if (countBuilder.countOf() != 0) {
                // No where clause is set, so the new value is written to default_addr on every row
                // of the table.
                UpdateBuilder<Account, Integer> updateBuilder = updateBuilder();

                updateBuilder.updateColumnValue("default_addr", defaultAddress);
                updateBuilder.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long countAddress() {
        long count = 0;
        try {
            QueryBuilder<Account, Integer> countBuilder =queryBuilder().setCountOf(true);
            // Stays 0 if the count throws, which looks the same as an empty table.
            count = countBuilder.countOf();
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public Account getDefaultAddress() {
        Account account = null;
        try {
            QueryBuilder<Account, Integer> accountQueryBuilder = queryBuilder();
            Where<Account, Integer> accountWhere = accountQueryBuilder.where();
            accountWhere.eq("default_addr", true);
            // Gives the first row whose default_addr is true, or null when none matches or the
            // query fails. If several rows carry the flag, the database decides which one comes
            // first.
            account = accountQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return account;
    }
}
