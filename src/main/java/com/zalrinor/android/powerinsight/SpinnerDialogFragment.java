package com.zalrinor.android.powerinsight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lets the user pick one ownership from a spinner and confirm or cancel. The op tag tells the host
 * which operation asked.
 */
public class SpinnerDialogFragment extends DialogFragment {
	private static final String KEY_TIP = "com.zalrinor.android.powerinsight.SpinnerDialogFragment.KEY_TIP";
	private static final String KEY_OWNERSHIP_LIST = "com.zalrinor.android.powerinsight.SpinnerDialogFragment.KEY_OWNERSHIP_LIST";
	private static final String KEY_OP = "com.zalrinor.android.powerinsight.SpinnerDialogFragment.KEY_OP";

	public interface SpinnerDialogListener {
		public void onDialogPositiveClick(SpinnerDialogFragment dialog);
		public void onDialogNegativeClick(SpinnerDialogFragment dialog);
	}
    private SpinnerDialogListener mListener;

    private String mTipStr;
    private ArrayList<String> mOwnershipList;
    ArrayAdapter<String> mOwnershipAdapter;
    /**
     * Set only from onItemSelected. Spinner reports its initial selection once laid out, so this
     * is normally the first entry. It stays null for an empty list or before that callback.
     */
    private String mOwnership;
	private String mOp;
    
    /**
     * Values go into the arguments Bundle so they survive the fragment being recreated.
     */
    public static SpinnerDialogFragment newInstance(ArrayList<String> ownerships, String op, String tip) {
    	Bundle args=new Bundle();
    	args.putStringArrayList(KEY_OWNERSHIP_LIST, ownerships);
    	args.putString(KEY_OP, op);
    	args.putString(KEY_TIP, tip);
    	SpinnerDialogFragment fragment=new SpinnerDialogFragment();
    	fragment.setArguments(args);
    	return fragment;
    }
    
    public String getOwnership() {
		return mOwnership;
    }
    
    public String getOp() {
		return mOp;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args=getArguments();
		mOwnershipList=args.getStringArrayList(KEY_OWNERSHIP_LIST);
		mOp=args.getString(KEY_OP);
		mTipStr=args.getString(KEY_TIP);
		
		// Built in onCreate, after onAttach, so getActivity is available. The adapter wraps the
		// same list used for lookups below.
		mOwnershipAdapter=new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mOwnershipList);
		mOwnershipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}


	/* The activity that creates an instance of this dialog fragment must
	   implement this interface in order to receive event callbacks.
	   Each method passes the DialogFragment in case the host needs to query it. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SpinnerDialogListener so we can send events to the host
            mListener = (SpinnerDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SpinnerDialogListener");
        }
    }

    @SuppressLint("InflateParams") 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v=inflater.inflate(R.layout.fragment_dialog_spinner, null);

        TextView tipTv=(TextView)v.findViewById(R.id.fragment_dialog_message_textview_msg);
        tipTv.setText(mTipStr);
        
        Spinner ownershipSp=(Spinner)v.findViewById(R.id.sp_ownership);
        ownershipSp.setAdapter(mOwnershipAdapter);
        ownershipSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mOwnershipList directly, which holds only while the adapter
				// and this list are the same object.
				mOwnership=mOwnershipList.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
        
        Button confirmBtn=(Button)v.findViewById(R.id.btn_confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send the positive button event back to the host activity
                mListener.onDialogPositiveClick(SpinnerDialogFragment.this);
                dismiss();
			}
        });
        Button cancelBtn=(Button)v.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send the negative button event back to the host activity
                mListener.onDialogNegativeClick(SpinnerDialogFragment.this);
                dismiss();
			}
        });
        
        builder.setView(v);
        AlertDialog dialog=builder.create();
        // Touching outside does not close the dialog. The back key still cancels it without
        // calling either listener method.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
