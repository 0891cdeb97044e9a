package com.pridazo.pointfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Confirmation dialog: the arguments bundle holds "message" (and may hold "title") as string
 * resource ids. OK and cancel call the host's FragmentAlertDialog callbacks; the confirmations of
 * the point editor override both.
 */
public class ConfirmAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	protected int positiveText = R.string.alert_dialog_ok;
	protected int negativeText = R.string.alert_dialog_cancel;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setMessage(args.getInt("message"))
			.setPositiveButton(positiveText, this)
			.setNegativeButton(negativeText, this);
		if (args.containsKey("title")) {
			builder.setTitle(args.getInt("title"));
		}
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			positive();
		} else {
			negative();
		}
	}

	protected void positive() {
		((FragmentAlertDialog) getActivity()).doPositiveClick();
	}

	protected void negative() {
		((FragmentAlertDialog) getActivity()).doNegativeClick();
	}
}
