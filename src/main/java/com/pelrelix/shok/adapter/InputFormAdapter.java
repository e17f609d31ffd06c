/*
 * Binds input items to editable rows and highlights exactly one selected row. The selection lives
 * in each item's selected flag and is mirrored by prevViewHolder, the holder last painted as
 * selected. When a field gains focus, the flag moves to its item, the listener is told, and only
 * the old and new rows are repainted, with no full rebind. The clear button empties the field,
 * moves the flag and rebinds every row. Focus handling runs only when a listener is set.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.InputItem;
import com.pelrelix.widget.SimpleBaseAdapter;

import java.util.List;

/**
 * this is custom adapter which is used for input form items
 */
public class InputFormAdapter extends SimpleBaseAdapter<InputItem, InputFormAdapter.ViewHolder> {
	private IForcusItemListener listener;
	/**
	 * These are static yet reloaded by every constructor, so all instances share the colours
	 * resolved from the most recent context.
	 */
	private static int MAIN_COLOR;
	private static int GRAY;
	private static int LIGHT_GRAY;
	private static int HINT_TEXT;
	/**
	 * Lets the focus handler unpaint the row that was highlighted before, without rebinding the
	 * list.
	 */
	ViewHolder prevViewHolder;

	public InputFormAdapter(Context context, List<InputItem> objects, IForcusItemListener listener) {
		super(context, R.layout.item_input, objects);
		this.listener = listener;
		MAIN_COLOR = context.getResources().getColor(R.color.main);
		GRAY = context.getResources().getColor(R.color.tab_bg);
		LIGHT_GRAY = context.getResources().getColor(R.color.tab_bg_selected);
		HINT_TEXT = context.getResources().getColor(R.color.hint_text);
	}

	static class ViewHolder {
		public EditText txtInput;
		public View llInput;
		public ImageView imgInputClose;
	}

	@Override
	protected ViewHolder getViewHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.txtInput = (EditText) convertView.findViewById(R.id.txtInput);
		viewHolder.llInput = convertView.findViewById(R.id.llInput);
		viewHolder.imgInputClose = (ImageView) convertView.findViewById(R.id.imgInputClose);
		return viewHolder;
	}

	@Override
	protected void bindView(final ViewHolder viewHolder, final InputItem item, final int position, final View convertView, final ViewGroup parent) {
		// Recycled holders may still carry another row's colours, so both branches repaint from
		// the item's flag on every bind.
		if (item.isSelected()) {
			viewHolder.llInput.setBackgroundColor(LIGHT_GRAY);
			viewHolder.txtInput.setHintTextColor(MAIN_COLOR);
			prevViewHolder = viewHolder;
		} else {
			viewHolder.llInput.setBackgroundColor(GRAY);
			viewHolder.txtInput.setHintTextColor(HINT_TEXT);
		}
		if (item.hasInputType()) {
			viewHolder.txtInput.setInputType(item.getInputType());
		}
		viewHolder.txtInput.setHint(item.getHint());
		viewHolder.txtInput.setText(item.getText());
		viewHolder.txtInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus loss is ignored; the row losing focus is repainted by the row that gains
				// it.
				if (listener != null && hasFocus) {
					for (InputItem item : getDatasource()) {
						item.setSelected(false);
					}
					item.setSelected(true);
					listener.onForcus(position, convertView, hasFocus);
					viewHolder.llInput.setBackgroundColor(LIGHT_GRAY);
					viewHolder.txtInput.setHintTextColor(MAIN_COLOR);
					// The identity check skips unpainting when the same row regains focus.
					if (prevViewHolder != null && prevViewHolder != viewHolder) {
						prevViewHolder.llInput.setBackgroundColor(GRAY);
						prevViewHolder.txtInput.setHintTextColor(HINT_TEXT);
					}
					prevViewHolder = viewHolder;
				}
			}
		});
		viewHolder.imgInputClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is moved here and the whole list is rebound, so every row's colours
				// follow the flags instead of being painted by hand.
				viewHolder.txtInput.setText("");
				for (InputItem item : getDatasource()) {
					item.setSelected(false);
				}
				item.setSelected(true);
				notifyDataSetChanged();
			}
		});

	}

}
