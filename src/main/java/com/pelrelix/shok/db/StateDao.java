/*
 * Looks up State rows through ORMLite query builders. queryForFeild finds the first state matching
 * whichever of id, name and short name are given. isValidState tells whether a string matches
 * either a state's full name or its short name. Both methods catch SQLException, print it and
 * return the empty result (null or false).
 */
package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.State;
import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class StateDao extends AndroidBaseDaoImpl<State, Integer> implements IStateDao {

    public StateDao(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, State.class);

    }

    public StateDao(ConnectionSource connectionSource,
            DatabaseTableConfig<State> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public State queryForFeild( String stateId, String stateName, String stateShortName) {
        State state = null;
        try {
            QueryBuilder<State, Integer> stateQueryBuilder = queryBuilder();
            Where<State, Integer> stateWhere = stateQueryBuilder.where();
            // Counts the clauses pushed onto the where builder so they can be joined below; a null
            // argument adds no clause rather than matching against NULL.
            int conditions = 0;
            if (stateId != null) {
                stateWhere.eq("state_id", stateId);
                conditions++;
            }
            if (stateName != null) {
                stateWhere.eq("state_name", stateName);
                conditions++;
            }
            if (stateShortName != null) {
                stateWhere.eq("state_short_name", stateShortName);
                conditions++;
            }
            // The given filters must all match; with none given, every state matches.
            if (conditions > 1) {
                // and(n) joins the last n clauses into one AND. For example, with name and short
                // name given, conditions is 2 and the filter becomes state_name = ? AND
                // state_short_name = ?. A single clause needs no joining.
                stateWhere.and(conditions);
            }
            List<State> stateList = conditions > 0 ? stateWhere.query() : queryForAll();
            if (stateList != null && stateList.size() > 0) {
                // Only the first row is returned, even when several match.
                state = stateList.get(0);
            }
            
        } catch (SQLException e) {
            state = null;
            e.printStackTrace();
        }
        
        
        return state;
    }

    @Override
    public boolean isValidState( String stateName) {
        try {
            QueryBuilder<State, Integer> stateQueryBuilder =queryBuilder().setCountOf(true);
            Where<State, Integer> stateWhere = stateQueryBuilder.where();
            stateWhere.eq("state_name", stateName)
            .or().eq("state_short_name", stateName);
            long count = stateQueryBuilder.countOf();
            
            // Any positive count means valid; duplicate rows do not change the answer.
            return  count != 0;

        } catch (SQLException e) {
            e.printStackTrace();
            
        }

        return false;
    }
}
