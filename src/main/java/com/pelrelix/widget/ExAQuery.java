/*
 * Extends the AndroidQuery fluent wrapper with more chainable calls: colours by resource id, focus
 * control, scrolling, hint colour, autocomplete adapters and listeners, plus casts of the held
 * view. Methods that touch the view directly first check that it is non-null or of the needed
 * type, and otherwise do nothing. Every setter returns this same instance so calls chain.
 */
package com.pelrelix.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AbstractAQuery;

public class ExAQuery extends AbstractAQuery<ExAQuery> {
    public ExAQuery(Activity act) {
        super(act);
    }

    public ExAQuery(View view) {
        super(view);
    }

    public ExAQuery(Context context) {
        super(context);
    }

    public ExAQuery(Activity act, View root) {
        super(act, root);
    }

    /**
     * Hands the base class this instance typed as ExAQuery, so its chained methods return a type
     * on which the calls below can follow.
     */
    protected ExAQuery self() {
        return this;
    }

    /**
     * Looks the colour up in the context's Resources before delegating to the base setter; an id
     * that is not found makes getColor throw.
     */
    public ExAQuery backgroundColorId(int colorId) {
        return backgroundColor(getContext().getResources().getColor(colorId));
    }

    public ExAQuery textColorId(int colorId) {
        return textColor(getContext().getResources().getColor(colorId));
    }

    public ExAQuery focusable(boolean isFocus) {
        if (this.view != null) {
            this.view.setFocusable(isFocus);
        }
        return self();
    }

    /**
     * The result of requestFocus is dropped, so the chain goes on even if focus was refused.
     */
    public ExAQuery focus() {
        if (this.view != null) {
            this.view.requestFocus();
        }
        return self();
    }

    public ExAQuery focused(View.OnFocusChangeListener listener) {
        if (this.view != null) {
            this.view.setOnFocusChangeListener(listener);
        }
        return self();
    }

    /**
     * This cast is unchecked: it throws ClassCastException for a non-ScrollView and yields null
     * when no view is held.
     */
    public ScrollView getScrollView() {
        return (ScrollView) this.view;
    }

    /**
     * Only a ScrollView or ListView moves, to absolute pixel offsets; other views stay as they
     * are.
     */
    public ExAQuery scrollTo(int x, int y) {
        if (this.view instanceof ScrollView) {
            ((ScrollView) this.view).scrollTo(x, y);
        } else if (this.view instanceof ListView) {
            ((ListView) this.view).scrollTo(x, y);
        }
        return self();
    }

    public ExAQuery hintColorId(int colorId) {
        if (this.view instanceof EditText) {
            ((EditText) this.view).setHintTextColor(getContext().getResources().getColor(colorId));
        }
        return self();
    }

    /**
     * The adapter must be both a ListAdapter and Filterable, as AutoCompleteTextView.setAdapter
     * requires.
     */
    public <T extends ListAdapter & Filterable> ExAQuery autoCompleteAdapter(T adapter) {
        if (this.view instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) this.view).setAdapter(adapter);
        }
        return self();
    }

    public ExAQuery textViewItemClicked(AdapterView.OnItemClickListener listener) {
        if (this.view instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) this.view).setOnItemClickListener(listener);
        }
        return self();
    }

    /**
     * Gives false for a null view or any non-TextView, such as an ImageView, so false does not
     * prove there is text.
     */
    public boolean isEmptyText() {
        if (this.view instanceof TextView) {
            return TextUtils.isEmpty(((TextView) this.view).getText().toString());
        }
        return false;
    }

    public <T extends ListAdapter & Filterable> ExAQuery autocompleteAdapter(T adapter) {
        if (this.view instanceof AutoCompleteTextView) {
            ((AutoCompleteTextView) this.view).setAdapter(adapter);
        }
        return self();
    }

    public ExAQuery checked(CompoundButton.OnCheckedChangeListener listener) {
        if (this.view instanceof CompoundButton) {
            ((CompoundButton) this.view).setOnCheckedChangeListener(listener);
        }
        return self();
    }

    /**
     * Returns null rather than throwing when the held view has another type.
     */
    public AutoCompleteTextView getAutoCompleteTextView() {
        if (this.view instanceof AutoCompleteTextView) {
            return (AutoCompleteTextView) this.view;
        }
        return null;
    }
}
