package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.State;
import com.j256.ormlite.android.support.extras.AndroidBaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO for State rows. Query errors are printed and turned into null or false.
 */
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
            QueryBuilder<State, Integer> accountQueryBuilder = queryBuilder();
            Where<State, Integer> accountWhere = accountQueryBuilder.where();
            int conditions = 0;
            if (stateId != null) {
                accountWhere.eq("state_id", stateId);
                conditions++;
            }
            if (stateName != null) {
                accountWhere.eq("state_name", stateName);
                conditions++;
            }
            if (stateShortName != null) {
                accountWhere.eq("state_short_name", stateShortName);
                conditions++;
            }
            // The given filters must all match; with none given, every state matches.
            if (conditions > 1) {
                accountWhere.and(conditions);
            }
            List<State> stateList = conditions > 0 ? accountWhere.query() : queryForAll();
            if (stateList != null && stateList.size() > 0) {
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
            QueryBuilder<State, Integer> accountQueryBuilder =queryBuilder().setCountOf(true);
            Where<State, Integer> stateWhere = accountQueryBuilder.where();
            stateWhere.eq("state_name", stateName)
            .or().eq("state_short_name", stateName);
            long count = accountQueryBuilder.countOf();
            
            return  count != 0;

        } catch (SQLException e) {
            e.printStackTrace();
            
        }

        return false;
    }
}
