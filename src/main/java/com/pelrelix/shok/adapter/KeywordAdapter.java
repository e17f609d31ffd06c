/*
 * Cursor-backed suggestion adapter whose rows and chosen text come from a "suburb_name" column.
 * Typed text is passed to an IDatabaseFilter on the filter's background thread, and the returned
 * cursor feeds the rows.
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

import java.sql.SQLException;

public class KeywordAdapter extends CursorAdapter 
{
	private IDatabaseFilter filter;
			
	public KeywordAdapter(Context context, IDatabaseFilter filter) {
		// The adapter starts with no cursor and no auto-requery, so rows appear only once a filter
		// query supplies a cursor.
		super(context,null,false);
		this.filter = filter;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.item_suburb, null);
	}

	/*
	 * filter data when user input
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		if(constraint != null) {
			// The lock is class-wide, so filter queries from all instances run one at a time.
			synchronized(KeywordAdapter.class) {
		        try {
		        	return filter.filter(constraint);
		        } catch (SQLException se) {
		          se.printStackTrace();
		        }
			}
	    }		
		// A null constraint or a failed query falls back to the base behaviour, which uses any
		// FilterQueryProvider or else keeps the current cursor.
		return super.runQueryOnBackgroundThread(constraint);
	}
	
	/*
	 * convert cursor to string value
	 * @see android.support.v4.widget.CursorAdapter#convertToString(android.database.Cursor)
	 */
	@Override
	public CharSequence convertToString(Cursor cursor) {
		// This string is what the text field receives when a suggestion is picked.
		final int columnIndex = cursor.getColumnIndex("suburb_name");
		return cursor.getString(columnIndex);
	}

	@Override
	public void bindView(View itemView, Context context, Cursor cursor) {
		TextView tvSuburb = (TextView)itemView.findViewById(R.id.tvSuburb);
		int index =cursor.getColumnIndex("suburb_name");
		tvSuburb.setText(cursor.getString(index));
	}
}
