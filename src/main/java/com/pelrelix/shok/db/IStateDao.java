/*
 * Contract for the State table's DAO, adding a lookup by optional fields and a name check.
 */
package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.State;
import com.j256.ormlite.android.support.extras.IBaseDao;

public interface IStateDao extends IBaseDao<State, Integer> {

    State queryForFeild(String stateId, String stateName, String shortName);
    
    boolean isValidState(String stateName);

}
