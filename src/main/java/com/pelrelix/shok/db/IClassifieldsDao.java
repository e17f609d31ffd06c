/*
 * Typed DAO contract for the Classifields table, adding nothing to IBaseDao.
 */
package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.Classifields;
import com.j256.ormlite.android.support.extras.IBaseDao;

public interface IClassifieldsDao extends IBaseDao<Classifields, Integer>{

}
