/*
 * Contract for the Suburb table's DAO: prefix filtering, fetch by name, and existence checks by
 * name, postcode or both.
 */
package com.pelrelix.shok.db;

import com.pelrelix.shok.domain.Suburb;
import com.j256.ormlite.android.support.extras.IBaseDao;
import com.j256.ormlite.stmt.PreparedQuery;

public interface ISuburbDao extends IBaseDao<Suburb, Integer> {

    PreparedQuery<Suburb> filter(CharSequence prefix);

    Suburb getByName(String name);

    boolean verifySuburb(String suburbName, String postCode);

    boolean verifyPostCode(String postCode);

    boolean isValidSuburb(String suburb);

}
