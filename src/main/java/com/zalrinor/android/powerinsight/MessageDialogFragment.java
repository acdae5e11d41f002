/*
 * Builds a one-message dialog from text that newInstance stores in the arguments Bundle and
 * onCreate reads back, so the dialog survives re-creation. onAttach keeps the host activity as the
 * listener only if it implements the callback. The OK button calls the listener when one is
 * present and then always dismisses.
 */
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
 * A dialog showing one message with an OK button. Activities that show it may implement
 * {@link MessageDialogFragment.MessageDialogListener} to learn when OK was pressed;
 * the others just see it go away.
 */
public class MessageDialogFragment extends DialogFragment {
    /**
     * The key carries the full class name so it stays distinct inside the arguments Bundle.
     */
    private static final String MESSAGE_TEXT_KEY = "com.zalrinor.android.powerinsight.MessageDialogFragment.MESSAGE_TEXT_KEY";
    private String mMessageText;

    public interface MessageDialogListener {
        public void onDialogOkClick(MessageDialogFragment dialog);
    }
    private MessageDialogListener mListener;

    /**
     * The text goes into arguments because the framework re-creates fragments with the empty
     * constructor and restores only their arguments.
     */
    public static MessageDialogFragment newInstance(String messageText) {
        Bundle args = new Bundle();
        args.putString(MESSAGE_TEXT_KEY, messageText);
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessageText = getArguments().getString(MESSAGE_TEXT_KEY);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Optional listener: the list and device screens show messages without implementing it.
        if (activity instanceof MessageDialogListener) {
            mListener = (MessageDialogListener) activity;
        } else {
            // Cleared explicitly so that re-attaching to an activity without the interface drops
            // the listener from an earlier host.
            mListener = null;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog provides the container, which is why the
        // lint warning is suppressed.
        View v = inflater.inflate(R.layout.fragment_dialog_message, null);

        TextView msg = (TextView) v.findViewById(R.id.fragment_dialog_message_textview_msg);
        msg.setText(mMessageText);

        Button okBtn = (Button) v.findViewById(R.id.fragment_dialog_message_button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when the host does not implement the interface; the dialog still closes.
                if (mListener != null) {
                    // Called before dismiss(), so the listener gets the fragment while it is still
                    // showing.
                    mListener.onDialogOkClick(MessageDialogFragment.this);
                }
                dismiss();
            }
        });

        builder.setView(v);
        return builder.create();
    }
}
