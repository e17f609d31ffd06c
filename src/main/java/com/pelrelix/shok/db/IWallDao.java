/*
 * Typed DAO contract for the Wall table, adding nothing to IBaseDao.
 */
package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.Wall;
import com.j256.ormlite.android.support.extras.IBaseDao;

public interface IWallDao extends IBaseDao<Wall, Integer> {

}
