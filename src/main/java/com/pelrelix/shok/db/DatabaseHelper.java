/*
 * Opens the app's SQLite file through ORMLite, creates tables for five domain classes when the
 * database is first created, and hands out one lazily built DAO per table. Android's open-helper
 * machinery calls onCreate and onUpgrade. The getters can be called any time after construction
 * and cache the DAO they build in a field, so later calls reuse it. Errors in table setup or DAO
 * creation are printed and swallowed, so a getter can return null.
 */
package com.pelrelix.shok.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelrelix.shok.domain.Account;
import com.pelrelix.shok.domain.Classifields;
import com.pelrelix.shok.domain.State;
import com.pelrelix.shok.domain.Suburb;
import com.pelrelix.shok.domain.Wall;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "database.sqlite";
    /**
     * Raising this number makes Android call onUpgrade the next time an existing database file is
     * opened.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each DAO field starts null and is filled by its getter on first use.
     */
    private IAddressDao addressDao;
    private ISuburbDao suburbDao;
    private IStateDao stateDao;
    private IWallDao wallDao;
    private IClassifieldsDao classifieldsDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists leaves an existing table untouched, so running this again
            // does not fail on tables that are already there.
            TableUtils.createTableIfNotExists(connectionSource, Account.class);
            TableUtils.createTableIfNotExists(connectionSource, Suburb.class);
            TableUtils.createTableIfNotExists(connectionSource, State.class);
            TableUtils.createTableIfNotExists(connectionSource, Wall.class);
            TableUtils.createTableIfNotExists(connectionSource, Classifields.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
            int newVersion) {
        try {
            // Passing true ignores errors when the table is absent. Dropping and recreating
            // discards all Account and Suburb rows, while the other three tables keep theirs.
            TableUtils.dropTable(connectionSource, Account.class, true);
            TableUtils.createTable(connectionSource, Account.class);

            TableUtils.dropTable(connectionSource, Suburb.class, true);
            TableUtils.createTable(connectionSource, Suburb.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public IAddressDao getAddressDao(){
        // If creation throws, the field stays null, null is returned, and the next call tries
        // again.
        if (addressDao == null) {
            try {
                addressDao = DaoManager.createDao(connectionSource, Account.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return addressDao;
    }

    public ISuburbDao getSuburbDao(){
        if (suburbDao == null) {
            try {
                suburbDao = DaoManager.createDao(connectionSource, Suburb.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return suburbDao;
    }

    public IStateDao getStateDao(){
        if (stateDao == null) {
            try {
                stateDao = DaoManager.createDao(connectionSource, State.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stateDao;
    }

    public IWallDao getWallDao(){
        if (wallDao == null) {
            try {
                wallDao = DaoManager.createDao(connectionSource, Wall.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return wallDao;
    }

    public IClassifieldsDao getClassifieldsDao(){
        if (classifieldsDao == null) {
            try {
                classifieldsDao = DaoManager.createDao(connectionSource, Classifields.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return classifieldsDao;
    }


}
