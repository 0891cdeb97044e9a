/*
 * Shows one editable field in a dialog, prefilled with text, and hands what was typed to save on
 * the save button. Subclasses override save to send the text to another host method.
 */
package com.pridazo.pointfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Asks the text of a point; the host must be EditPointActivity.
 */
public class InputTextPointDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Protected so a subclass can set it before the dialog is built.
	 */
	protected String text;
	private EditText field;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		field = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dialog_text_point, null);
		field.setText(text);

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.text_point)
			.setView(field)
			.setPositiveButton(R.string.save, this)
			.setNegativeButton(R.string.alert_dialog_cancel, null)
			.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the save button has this listener; cancel has none and just closes the dialog.
		save(field.getText().toString());
	}

	protected void save(String text) {
		((EditPointActivity) getActivity()).textPoint(text);
	}
}
