/*
 * ViewPager subclass with no behaviour of its own; both constructors only pass their arguments on.
 */
package com.pelrelix.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ExViewPager extends ViewPager {

    public ExViewPager(Context context) {
        super(context);
    }

    public ExViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
