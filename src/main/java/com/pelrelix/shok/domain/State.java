package com.pelrelix.shok.domain;

import com.pelrelix.shok.db.StateDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite table accessed through StateDao. The rows ship in the bundled database; state_id is
 * the text that suburbs.state_id refers to.
 */
@DatabaseTable(tableName = State.TABLE_NAME, daoClass = StateDao.class)
public class State {
	public static final String TABLE_NAME = "states";

	public static final String ID_COLUMN = "id";
	public static final String STATE_ID_COLUMN = "state_id";
	public static final String NAME_COLUMN = "state_name";
	public static final String SHORT_NAME_COLUMN = "state_short_name";

	@DatabaseField(generatedId = true, columnName = ID_COLUMN)
	private int id;

	@DatabaseField(columnName = STATE_ID_COLUMN)
	private String stateId;

	@DatabaseField(columnName = NAME_COLUMN)
	private String stateName;

	@DatabaseField(columnName = SHORT_NAME_COLUMN)
	private String stateShortName;

	public String getStateName() {
		return stateName;
	}

	public String getStateShortName() {
		return stateShortName;
	}
}
