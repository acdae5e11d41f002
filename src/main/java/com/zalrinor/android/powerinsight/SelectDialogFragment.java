/*
 * Shows a parameter's allowed values as a tappable list and hands the chosen one back to the
 * hosting activity. newInstance packs the id, index, name, current value and value list into the
 * argument Bundle; onCreate unpacks them and builds the list adapter, and onCreateDialog wires
 * that adapter into the inflated layout. Tapping an entry stores it as the new value, invokes the
 * host's positive callback, then dismisses, so the host reads getParamId, getParamIndex and
 * getParamNewValue from inside that callback. Each list entry is a string-resource name, and the
 * adapter displays that resource's text rather than the raw entry.
 */
package com.zalrinor.android.powerinsight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SelectDialogFragment extends DialogFragment {
	/**
	 * Implemented by the host activity; onAttach casts the activity to this type, so a host that
	 * lacks it fails with ClassCastException at attach time.
	 */
	public interface SelectDialogListener {
		public void onDialogPositiveClick(SelectDialogFragment dialog);
		public void onDialogNegativeClick(SelectDialogFragment dialog);
	}
    private SelectDialogListener mListener;
    private static final String ARG_PARAM_ID = "com.zalrinor.android.powerinsight.SelectDialogFragment.ARG_PARAM_ID";
	private static final String ARG_PARAM_INDEX = "com.zalrinor.android.powerinsight.SelectDialogFragment.ARG_PARAM_INDEX";
	private static final String ARG_PARAM_NAME = "com.zalrinor.android.powerinsight.SelectDialogFragment.ARG_PARAM_NAME";
	private static final String ARG_PARAM_VALUE = "com.zalrinor.android.powerinsight.SelectDialogFragment.ARG_PARAM_VALUE";
	private static final String ARG_PARAM_VALUE_LIST = "com.zalrinor.android.powerinsight.SelectDialogFragment.ARG_PARAM_VALUE_LIST";
	private String mParamId;
	private int mParamIndex;
	private String mParamValue;
	/**
	 * Stays null until the user taps a list entry; it then holds the raw resource name, not the
	 * displayed text.
	 */
	private String mParamNewValue;
	private String mparamName;
	private String[] mParamValueList;
	private ParamValueListAdapter mParamValueListAdapter;

	public static SelectDialogFragment newInstance(String paramId, int paramIndex, String paramName, String paramValue, String[] paramValueList) {
		Bundle args=new Bundle();
		args.putString(ARG_PARAM_ID, paramId);
		args.putInt(ARG_PARAM_INDEX, paramIndex);
		args.putString(ARG_PARAM_NAME, paramName);
		args.putString(ARG_PARAM_VALUE, paramValue);
		args.putStringArray(ARG_PARAM_VALUE_LIST, paramValueList);
		SelectDialogFragment fragment=new SelectDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	public String getParamId() {
		return mParamId;
	}

	public int getParamIndex() {
		return mParamIndex;
	}

	public String getParamNewValue() {
		return mParamNewValue;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args=getArguments();
        mParamId = args.getString(ARG_PARAM_ID);
        mParamIndex = args.getInt(ARG_PARAM_INDEX);
        mparamName = args.getString(ARG_PARAM_NAME);
        mParamValue = args.getString(ARG_PARAM_VALUE);
        mParamValueList = args.getStringArray(ARG_PARAM_VALUE_LIST);
        // Cleared on every create, so a recreated fragment reports no choice until a new tap.
        mParamNewValue = null;
        // Built here rather than earlier because the adapter calls getActivity(), which is set
        // only after onAttach, and onAttach runs before onCreate.
        mParamValueListAdapter = new ParamValueListAdapter(mParamValueList, mParamValue);
    }

	/* The activity that creates an instance of this dialog fragment must
	   implement this interface in order to receive event callbacks.
	   Each method passes the DialogFragment in case the host needs to query it. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SelectDialogListener so we can send events to the host
            mListener = (SelectDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement InputDialogListener");
        }
    }

    @SuppressLint("InflateParams") 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because AlertDialog supplies its own container once setView is
        // called; the lint annotation above silences the warning about the null root.
        View v=inflater.inflate(R.layout.fragment_dialog_select, null);
        
        ListView listView=(ListView)v.findViewById(R.id.fragment_dialog_select_listview);
        listView.setAdapter(mParamValueListAdapter);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same array the adapter serves, since getItem returns
				// mParamValueList[i], so the tapped row and the stored value stay in step.
				mParamNewValue=mParamValueList[position];
	            // Send the positive button event back to the host activity
	            mListener.onDialogPositiveClick(SelectDialogFragment.this);
	            // Dismissal follows the callback so the host can still query this fragment's
	            // getters while handling the tap.
	            SelectDialogFragment.this.dismiss();
			}
    	});
        TextView textViewParamName=(TextView)v.findViewById(R.id.fragment_dialog_select_textview_paramname);
        textViewParamName.setText(mparamName);
        
        builder.setView(v);
        
        return builder.create();
    }
    
    /**
     * Kept as an inner, non-static class so it can reach getActivity() and getResources() of the
     * enclosing fragment.
     */
    private class ParamValueListAdapter extends BaseAdapter {
    	private String[] mParamValueList;
    	private String mParamValue;
    	private LayoutInflater mInflator;

    	public ParamValueListAdapter(String[] paramValueList, String paramValue) {
			mParamValueList=paramValueList;
			mParamValue=paramValue;
			mInflator = getActivity().getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mParamValueList.length;
		}

		@Override
		public Object getItem(int i) {
			return mParamValueList[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("InflateParams") 
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            // A recycled row view is reused as it is; only a null view triggers a fresh inflate.
            if (v == null) {
                v = mInflator.inflate(R.layout.param_value_list_item, null);
            }
            Resources res=getResources();
            // Each entry is looked up as a string resource name in the app package, so an entry
            // "foo" resolves to R.string.foo; an unknown name gives id 0, and getString then
            // throws Resources.NotFoundException.
            int resId=res.getIdentifier(mParamValueList[i], "string", "com.zalrinor.android.powerinsight");
            String paramValue=res.getString(resId);
            TextView textView=(TextView)v.findViewById(R.id.param_value_list_item_textview);
            textView.setText(paramValue);
            mParamValueList[i].equalsIgnoreCase(mParamValue);
			return v;
		}
    	
    }

}
