package com.pelrelix.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter that inflates one row layout, keeps the row's view holder in its tag and lets
 * subclasses bind each item. The list given to the constructor is the adapter's own data.
 */
public abstract class SimpleBaseAdapter<T, VH> extends ArrayAdapter<T> {
    private int layoutRes;
    private List<T> datasource;

    public SimpleBaseAdapter(Context context, int layoutRes, List<T> datasource) {
        super(context, layoutRes, datasource);
        this.layoutRes = layoutRes;
        this.datasource = datasource;
    }

    /**
     * The very list passed to the constructor; callers change it and then notify the adapter.
     */
    public List<T> getDatasource() {
        return datasource;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
            holder = getViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        bindView(holder, getItem(position), position, convertView, parent);
        return convertView;
    }

    protected abstract VH getViewHolder(View convertView);

    protected abstract void bindView(VH holder, T item, int position, View convertView, ViewGroup parent);
}
