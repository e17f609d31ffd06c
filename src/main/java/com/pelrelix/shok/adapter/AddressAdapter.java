/*
 * Autocomplete adapter that turns typed text into a suburb cursor and shows each row as "suburb,
 * state", looking up the state name from the row's state_id. It starts with a null cursor, so rows
 * come only from runQueryOnBackgroundThread, and convertToString and bindView build the same
 * label.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrelix.shok.R;
import com.pelrelix.shok.db.IStateDao;
import com.pelrelix.shok.db.ISuburbDao;
import com.pelrelix.shok.domain.State;

import java.sql.SQLException;

public class AddressAdapter extends CursorAdapter {

	private ISuburbDao suburbDao;
	private IStateDao stateDao;

	public AddressAdapter(Context context, IStateDao stateDao, ISuburbDao suburbDao) {
		super(context, null, false);
		this.stateDao = stateDao;
		this.suburbDao = suburbDao;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent means the layout root's XML layout params are not applied.
		return inflater.inflate(R.layout.item_suburb, null);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// Text with exactly one comma, such as "Rich, VIC", filters only on the trimmed part
		// before it, so a chosen "suburb, state" label filters again by suburb. Any other text
		// filters on the whole string. A null constraint or an SQLException falls through to the
		// base query.
		if (constraint != null) {
			// The query holds the lock on KeywordAdapter.class, so it never runs at the same time
			// as other code that locks on that class object.
			synchronized (KeywordAdapter.class) {
				try {
					String[] split = constraint.toString().split(",");
					if (split.length == 2) {
						return suburbDao.getCursor(suburbDao.filter(split[0].trim()));
					} else {
						return suburbDao.getCursor(suburbDao.filter(constraint));
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return super.runQueryOnBackgroundThread(constraint);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// Gives the label text for a chosen row; if the state lookup throws or finds nothing, the
		// suburb name alone is returned.
		String str = cursor.getString(cursor.getColumnIndex("suburb_name"));
		try {
			String stateId = cursor.getString(cursor.getColumnIndex("state_id"));
			State state = stateDao.queryForFeild(stateId, null, null);
			if (state != null) {
				str += ", " + state.getStateName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView tvSuburb = (TextView)view.findViewById(R.id.tvSuburb);

		// A suburb whose state is not found shows alone. If the state lookup fails, the view keeps
		// whatever text it had before.
		try {
			String stateId = cursor.getString(cursor.getColumnIndex("state_id"));
			State state = stateDao.queryForFeild(stateId, null, null);
			tvSuburb.setText(cursor.getString(cursor.getColumnIndex("suburb_name")) + (state != null ? ", " + state.getStateName() : ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
