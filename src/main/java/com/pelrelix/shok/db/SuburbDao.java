/*
 * Queries the Suburb table by name and postcode through ORMLite builders. filter returns a
 * prepared prefix query for the caller to run, and getByName fetches one row. The verify and
 * isValid methods count matching rows and report whether any exist. Every method catches
 * SQLException, prints it and returns null or false, so a failed query reads the same as no match.
 */
package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.Suburb;
import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class SuburbDao extends AndroidBaseDaoImpl<Suburb, Integer> implements ISuburbDao {

    public SuburbDao(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, Suburb.class);
    }

    public SuburbDao(ConnectionSource connectionSource,
            DatabaseTableConfig<Suburb> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }


    @Override
    public PreparedQuery<Suburb> filter(CharSequence prefix) {

        PreparedQuery<Suburb> query = null;
        try {
            // LIKE with a trailing % matches names that start with prefix, so "Ri" matches any
            // name beginning with Ri. The characters % or _ inside prefix also act as wildcards,
            // and a null prefix becomes the text null%.
            query = this.queryBuilder().where().like("suburb_name", prefix + "%").prepare();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query;
    }

    @Override
    public boolean verifySuburb(String suburbName, String postCode) {

        long count = 0;
        try {
            QueryBuilder<Suburb, Integer> suburbQueryBuilder =queryBuilder().setCountOf(true);
            Where<Suburb, Integer> suburbWhere = suburbQueryBuilder.where();

            // Both values must match on the same row, so a real suburb paired with another
            // suburb's postcode gives false.
            suburbWhere.eq("suburb_name", suburbName)
            .and().eq("suburb_post_code", postCode);

            count = suburbQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
         
        }
        // count stays 0 when the query throws, so a failure gives false.
        return (count != 0);
    }

    @Override
    public boolean verifyPostCode(String postCode) {
        long count = 0;
        try {
            QueryBuilder<Suburb, Integer> suburbQueryBuilder =queryBuilder().setCountOf(true);
            Where<Suburb, Integer> suburbWhere = suburbQueryBuilder.where();

            suburbWhere.eq("suburb_post_code", postCode);

            count = suburbQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (count != 0);
    }

    @Override
    public boolean isValidSuburb(String suburb) {

        long count = 0;
        try {
            QueryBuilder<Suburb, Integer> suburbQueryBuilder =queryBuilder().setCountOf(true);
            Where<Suburb, Integer> suburbWhere = suburbQueryBuilder.where();

            suburbWhere.eq("suburb_name", suburb);

            count = suburbQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (count != 0);
    }

    @Override
    public Suburb getByName(String name) {
        Suburb suburb = null;
        try {
            QueryBuilder<Suburb, Integer> suburbQueryBuilder = queryBuilder();
            Where<Suburb, Integer> suburbWhere = suburbQueryBuilder.where();

            suburbWhere.eq("suburb_name", name);
            // Returns the first row with exactly this name, or null when none matches; if several
            // suburbs share the name, only one comes back.
            suburb = suburbQueryBuilder.queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return suburb;
    }

}
