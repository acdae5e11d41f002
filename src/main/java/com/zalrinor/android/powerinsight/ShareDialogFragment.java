package com.zalrinor.android.powerinsight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog showing a message with share and cancel buttons.
 * Activities that contain this fragment may implement the
 * {@link ShareDialogFragment.ShareDialogListener} interface
 * to handle interaction events.
 * Use the {@link ShareDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShareDialogFragment extends DialogFragment {
    private static final String MESSAGE_TEXT_KEY = "com.zalrinor.android.powerinsight.ShareDialogFragment.MESSAGE_TEXT_KEY";
    private String mMessageText;

    public interface ShareDialogListener {
    	public void onDialogShareClick(ShareDialogFragment dialog);
    	public void onDialogCancelClick(ShareDialogFragment dialog);
    }
    private ShareDialogListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param messageText Message text to display in the dialog.
     * @return A new instance of fragment ShareDialogFragment.
     */
    public static ShareDialogFragment newInstance(String messageText) {
        Bundle args = new Bundle();
        args.putString(MESSAGE_TEXT_KEY, messageText);
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessageText = getArguments().getString(MESSAGE_TEXT_KEY);
    }

	/* The activity that creates an instance of this dialog fragment may
	   implement the listener interface in order to receive event callbacks.
	   Each method passes the DialogFragment in case the host needs to query it. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Uses an instanceof check rather than a cast, so hosts that ignore the result are
        // accepted.
        if (activity instanceof ShareDialogListener) {
            // Instantiate the ShareDialogListener so we can send events to the host
            mListener = (ShareDialogListener) activity;
        } else {
        	// Cleared explicitly so that reattaching to a non-listener activity drops any earlier
        	// host reference.
        	mListener = null;
        }
    }
    
    @SuppressLint("InflateParams") 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The null parent is deliberate, because AlertDialog supplies the container.
        View v=inflater.inflate(R.layout.fragment_dialog_share, null);

        TextView msg=(TextView)v.findViewById(R.id.fragment_dialog_message_textview_msg);
        msg.setText(mMessageText);
        
        Button shareBtn=(Button)v.findViewById(R.id.btn_share);
        Button cancelBtn=(Button)v.findViewById(R.id.btn_cancel);
        
        shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send the positive button event back to the host activity
				if (mListener != null ) {
					mListener.onDialogShareClick(ShareDialogFragment.this);
				}
                // Dismisses whether or not a listener was told.
                dismiss();
			}
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Send the negative button event back to the host activity
				if (mListener != null ) {
					mListener.onDialogCancelClick(ShareDialogFragment.this);
				}
                dismiss();
			}
        });

        builder.setView(v);
        
        Dialog dlg=builder.create();
        // Touching outside does not close the dialog. The back key still cancels it, and then
        // neither callback fires.
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }
    
}
