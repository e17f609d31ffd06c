/*
 * Base for the app's fragments: onCreateView inflates the subclass's layoutId, wraps the view in
 * an ExAQuery stored in aq, and then calls the init hook, so subclasses wire their views after aq
 * exists. While the fragment is attached, constractor refers to the host activity if it implements
 * IContractor; otherwise, and after detach, it is null. The goToActivity helpers start activities
 * from this fragment, optionally for a result or with CLEAR_TOP. On detach the fragment also
 * clears its child fragment manager through reflection.
 */
package com.pelrelix.shok.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrelix.shok.IContractor;
import com.pelrelix.widget.ExAQuery;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {
	protected ExAQuery aq;
	protected IContractor constractor;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(getActivity() instanceof IContractor)
			constractor = (IContractor) getActivity();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		constractor = null;
		// The field is null if the lookup in the static block failed, and then the reset is
		// skipped. Errors during the reset are only printed.
		if (sChildFragmentManagerField != null) {
            try {
                sChildFragmentManagerField.set(this, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent is null, so the inflater applies no layout params from the layout's root
		// element.
		View rootView = inflater.inflate(layoutId(), null);
		aq = new ExAQuery(rootView);
		init(rootView);
		return rootView;
	}
	
	protected void init(View rootView) {}
	
	/**
	 * Package-private, so only subclasses in this package can override it and supply a layout.
	 */
	abstract int layoutId();
	
	public void goToActivity(Intent intent) {
		startActivity(intent);
	}
	
	public void goToActivity(Class<? extends Activity> cls) {
		startActivity(new Intent(getActivity(), cls));
	}
	
	/**
	 * With CLEAR_TOP, if cls is already in the task, the activities above it are finished and it
	 * comes to the front instead of a new copy on top.
	 */
	public void goToActivityClearStack(Class<? extends Activity> cls) {
		Intent intent = new Intent(getActivity(), cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void goToActivityForResult(Class<? extends Activity> cls, int requestCode) {
		startActivityForResult(new Intent(getActivity(), cls), requestCode);
	}
	
	public void goToActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}
	
	// Reflective access to the child fragment manager, reset on detach.
    private static final Field sChildFragmentManagerField;
    static {
        Field f = null;
        try {
            // The lookup runs once, when the class loads. The private field name has to exist on
            // the support Fragment class; if it does not, f stays null and onDetach skips the
            // reset.
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        sChildFragmentManagerField = f;
    }
}
