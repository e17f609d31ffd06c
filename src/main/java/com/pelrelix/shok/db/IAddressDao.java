/*
 * Contract for the Account table's DAO, adding default-address flag handling and a row count.
 */
package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.Account;
import com.j256.ormlite.android.support.extras.IBaseDao;

public interface IAddressDao extends IBaseDao<Account, Integer> {

    void setDefaultForAll(boolean defaultAddress);

    long countAddress();

    Account getDefaultAddress();

}
