/*
 * ORMLite entity for the suburbs table whose column-name constants feed both the field annotations
 * and fromCursor, so both paths read the same columns. The table annotation also names SuburbDao
 * as the DAO that ORMLite builds for this type. Rows come either from ORMLite queries or from a
 * raw Android Cursor through fromCursor. Post code, state id and coordinates are all kept as
 * strings.
 */
package com.pelrelix.shok.domain;

import android.database.Cursor;

import com.pelrelix.shok.db.SuburbDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Suburb.TABLE_NAME, daoClass = SuburbDao.class)
public class Suburb {
    /**
     * These must be compile-time constants because the annotations refer to them; changing a value
     * renames the database column it maps to.
     */
    public static final String TABLE_NAME = "suburbs";

    public static final String ID_COLUMN = "id";
    public static final String SUBURB_ID_COLUMN = "suburb_id";
    public static final String POST_CODE_COLUMN = "suburb_post_code";
    public static final String NAME_COLUMN = "suburb_name";
    public static final String STATE_ID_COLUMN = "state_id";
    public static final String LAT_COLUMN = "lat";
    public static final String LNG_COLUMN = "lng";

    /**
     * Filled by the database on insert. With no columnName given, ORMLite uses the field name
     * "id", which is what ID_COLUMN holds for fromCursor.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = SUBURB_ID_COLUMN)
    private String suburbId;

    @DatabaseField(columnName = POST_CODE_COLUMN)
    private String suburbPostCode;

    @DatabaseField(columnName = NAME_COLUMN)
    private String suburbName;

    @DatabaseField(columnName = STATE_ID_COLUMN)
    private String stateId;
    
    /**
     * Latitude and longitude are stored as text, so callers must parse them before any numeric
     * use.
     */
    @DatabaseField(columnName = LAT_COLUMN)
	private String lat;
    
    @DatabaseField(columnName = LNG_COLUMN)
    private String lng;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSuburbId() {
		return suburbId;
	}

	public void setSuburbId(String suburbId) {
		this.suburbId = suburbId;
	}

	public String getSuburbPostCode() {
		return suburbPostCode;
	}

	public void setSuburbPostCode(String suburbPostCode) {
		this.suburbPostCode = suburbPostCode;
	}

	public String getSuburbName() {
		return suburbName;
	}

	public void setSuburbName(String suburbName) {
		this.suburbName = suburbName;
	}

	public String getStateId() {
		return stateId;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}
	
	/**
	 * Reads the cursor's current row and does not move the cursor, so the caller must position it
	 * first. The cursor must contain all seven named columns, because getColumnIndex returns -1
	 * for a missing name.
	 */
	public static Suburb fromCursor(Cursor cursor) {
		Suburb suburb = new Suburb();
		suburb.setId(cursor.getInt(cursor.getColumnIndex(Suburb.ID_COLUMN)));
		suburb.setSuburbName(cursor.getString(cursor.getColumnIndex(Suburb.NAME_COLUMN)));
		suburb.setSuburbPostCode(cursor.getString(cursor.getColumnIndex(Suburb.POST_CODE_COLUMN)));
		suburb.setStateId(cursor.getString(cursor.getColumnIndex(Suburb.STATE_ID_COLUMN)));
		suburb.setSuburbId(cursor.getString(cursor.getColumnIndex(Suburb.SUBURB_ID_COLUMN)));
		suburb.setLat(cursor.getString(cursor.getColumnIndex(Suburb.LAT_COLUMN)));
		suburb.setLng(cursor.getString(cursor.getColumnIndex(Suburb.LNG_COLUMN)));
		return suburb;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
