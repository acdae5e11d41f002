/*
 * Builds a custom input dialog from arguments that newInstance stores in a Bundle and onCreate
 * reads back, so the values survive re-creation. onAttach binds the host activity as the listener
 * and fails at once if the host lacks the interface. OK copies the typed text into mParamNewValue
 * before calling the positive callback; Cancel calls the negative callback. Both buttons then
 * dismiss the dialog. The Param input type is mapped to an Android InputType so the keyboard suits
 * the value.
 */
package com.zalrinor.android.powerinsight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrinor.android.powerinsight.config.Param;

/**
 * Asks for one typed value of a parameter (or the device password). The answer goes to the host
 * activity, which must implement {@link InputDialogFragment.InputDialogListener} and reads it
 * through getParamId() and getParamNewValue(). The value is not checked here; Param.getWriteData
 * does that.
 */
public class InputDialogFragment extends DialogFragment {
	/**
	 * Both callbacks are called on the UI thread from the button clicks, before dismiss().
	 */
	public interface InputDialogListener {
		public void onDialogPositiveClick(InputDialogFragment dialog);
		public void onDialogNegativeClick(InputDialogFragment dialog);
	}
	/**
	 * Assigned in onAttach; both button handlers call it without a null check.
	 */
	private InputDialogListener mListener;
	/**
	 * The keys carry the full class name so they stay distinct inside the arguments Bundle.
	 */
	private static final String ARG_PARAM_ID = "com.zalrinor.android.powerinsight.InputDialogFragment.ARG_PARAM_ID";
	private static final String ARG_PARAM_NAME = "com.zalrinor.android.powerinsight.InputDialogFragment.ARG_PARAM_NAME";
	private static final String ARG_PARAM_HINT = "com.zalrinor.android.powerinsight.InputDialogFragment.ARG_PARAM_HINT";
	private static final String ARG_PARAM_DESCRIPTION = "com.zalrinor.android.powerinsight.InputDialogFragment.ARG_PARAM_DESCRIPTION";
	private static final String ARG_INPUT_TYPE = "com.zalrinor.android.powerinsight.InputDialogFragment.ARG_INPUT_TYPE";
	private String mParamId;
	private String mParamName;
	private String mParamHint;
	private String mParamDescription;
	private int mInputType;
	/**
	 * Stays null until OK is pressed.
	 */
	private String mParamNewValue;

	/**
	 * @param paramIndex the caller's row; nothing reads it back
	 * @param inputType one of Param.INPUT_TYPE_*
	 */
	public static InputDialogFragment newInstance(String paramId, int paramIndex, String paramName, String paramHint, String paramDescription, int inputType) {
		// The values go into arguments rather than fields because the framework re-creates
		// fragments with the no-argument constructor and restores only their arguments. paramIndex
		// is not stored.
		Bundle args=new Bundle();
		args.putString(ARG_PARAM_ID, paramId);
		args.putString(ARG_PARAM_NAME, paramName);
		args.putString(ARG_PARAM_HINT, paramHint);
		args.putString(ARG_PARAM_DESCRIPTION, paramDescription);
		args.putInt(ARG_INPUT_TYPE, inputType);
		InputDialogFragment fragment=new InputDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public String getParamId() {
		return mParamId;
	}

	public String getParamNewValue() {
		return mParamNewValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args=getArguments();
		// getArguments() is set only on instances made by newInstance; a fragment built any other
		// way fails here.
		mParamId = args.getString(ARG_PARAM_ID);
		mParamName = args.getString(ARG_PARAM_NAME);
		mParamHint = args.getString(ARG_PARAM_HINT);
		mParamDescription = args.getString(ARG_PARAM_DESCRIPTION);
		mInputType = args.getInt(ARG_INPUT_TYPE);
		mParamNewValue = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (InputDialogListener) activity;
		} catch (ClassCastException e) {
			// The exception is rethrown with the activity's name so the crash shows which host
			// lacks the interface.
			throw new ClassCastException(activity.toString()
					+ " must implement InputDialogListener");
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The view is inflated without a parent because the AlertDialog supplies the container,
		// which is why the lint warning is suppressed.
		View v=inflater.inflate(R.layout.fragment_dialog_input, null);

		TextView textViewParamName=(TextView)v.findViewById(R.id.fragment_dialog_input_textview_paramname);
		textViewParamName.setText(mParamName);
		TextView textViewDescription=(TextView)v.findViewById(R.id.fragment_dialog_input_textview_paramdescription);
		// An absent or empty description hides its TextView entirely, so it takes no space in the
		// layout.
		if (mParamDescription == null || mParamDescription.isEmpty()) {
			textViewDescription.setVisibility(View.GONE);
		} else {
			textViewDescription.setText(mParamDescription);
		}

		final EditText editText=(EditText)v.findViewById(R.id.fragment_dialog_input_edittext_paramvalue);
		editText.setHint(mParamHint);
		editText.setInputType(toEditTextInputType(mInputType));

		Button btnOk=(Button)v.findViewById(R.id.fragment_dialog_input_button_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw text is read when OK is clicked, so it may be empty; it is not trimmed.
				mParamNewValue = editText.getText().toString();
				// The host reads the value through the getters before the dialog goes.
				mListener.onDialogPositiveClick(InputDialogFragment.this);
				dismiss();
			}
		});
		Button btnCancel=(Button)v.findViewById(R.id.fragment_dialog_input_button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel leaves mParamNewValue null, as onCreate set it.
				mListener.onDialogNegativeClick(InputDialogFragment.this);
				dismiss();
			}
		});

		builder.setView(v);
		return builder.create();
	}

	/**
	 * Example: INPUT_TYPE_DECIMAL allows digits, a decimal point and a minus sign, and
	 * INPUT_TYPE_PASSWORD masks the text.
	 */
	private static int toEditTextInputType(int paramInputType) {
		switch (paramInputType) {
		case Param.INPUT_TYPE_DECIMAL:
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
		case Param.INPUT_TYPE_PASSWORD:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		default:
			// ASCII, Unicode and hex values are typed as text.
			return InputType.TYPE_CLASS_TEXT;
		}
	}
}
