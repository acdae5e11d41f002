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
 * Yes/no question dialog whose answer goes to the host activity. The operation tag lets the host
 * tell which question was answered.
 */
public class QuestionDialogFragment extends DialogFragment {
	public interface QuestionDialogListener {
		public void onDialogPositiveClick(QuestionDialogFragment dialog);
		public void onDialogNegativeClick(QuestionDialogFragment dialog);
	}
    private QuestionDialogListener mListener;
    private static final String QUESTION_TEXT_KEY = "com.zalrinor.android.powerinsight.QuestionDialogFragment.QUESTION_TEXT_KEY";
	private static final String OPERATION_TAG_KEY = "com.zalrinor.android.powerinsight.QuestionDialogFragment.OPERATION_TAG_KEY";
    private String mQuestionText;
	private String mOperationTag;

	/**
	 * Values go into the arguments Bundle so they survive the fragment being recreated.
	 */
	public static QuestionDialogFragment newInstance(String questionText, String operationTag) {
		Bundle args=new Bundle();
		args.putString(QUESTION_TEXT_KEY, questionText);
		args.putString(OPERATION_TAG_KEY, operationTag);
		QuestionDialogFragment fragment=new QuestionDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Null until onCreate has run.
	 */
	public String getOperationTag() {
		return mOperationTag;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built with newInstance. A plain constructor
        // leaves them null and this line throws.
        mQuestionText = getArguments().getString(QUESTION_TEXT_KEY);
        mOperationTag = getArguments().getString(OPERATION_TAG_KEY);
    }

	/* The activity that creates an instance of this dialog fragment must
	   implement this interface in order to receive event callbacks.
	   Each method passes the DialogFragment in case the host needs to query it. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the QuestionDialogListener so we can send events to the host
            mListener = (QuestionDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement QuestionDialogListener");
        }
    }
    
    @SuppressLint("InflateParams") 
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The null parent is deliberate, because AlertDialog supplies the container. The lint
        // suppression covers this call.
        View v=inflater.inflate(R.layout.fragment_dialog_question, null);
        
        TextView msg=(TextView)v.findViewById(R.id.fragment_dialog_question_textview_msg);
        msg.setText(mQuestionText);
        
        Button btnOk=(Button)v.findViewById(R.id.fragment_dialog_question_button_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send the positive button event back to the host activity
                mListener.onDialogPositiveClick(QuestionDialogFragment.this);
                // The callback runs before dismiss, so the host can still query getOperationTag
                // while the fragment is attached.
                dismiss();
			}
        });
        Button btnCancel=(Button)v.findViewById(R.id.fragment_dialog_question_button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send the negative button event back to the host activity
                mListener.onDialogNegativeClick(QuestionDialogFragment.this);
                // Cancel reports through the listener too, so the host sees every outcome of the
                // question.
                dismiss();
			}
        });
        
        builder.setView(v);
        
        return builder.create();
    }

}
