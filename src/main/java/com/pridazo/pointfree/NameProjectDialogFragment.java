/*
 * Shows name and author fields prefilled from setName and setAuthor, restoring those values from
 * the saved bundle when the dialog is recreated. Save passes both typed values to save and cancel
 * calls cancel. The title comes from getTitle, so a subclass can reuse the same layout and buttons
 * for another purpose by overriding these three methods.
 */
package com.pridazo.pointfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

/**
 * Asks the name and author of a new project; the host must be EditPointActivity.
 */
public class NameProjectDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private static final String NAME = "name";
	private static final String AUTHOR = "author";

	private String name;
	private String author;
	private EditText nameField;
	private EditText authorField;

	public void setName(String name) {
		this.name = name;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Only the bundle survives recreation.
		if (savedInstanceState != null) {
			name = savedInstanceState.getString(NAME);
			author = savedInstanceState.getString(AUTHOR);
		}

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_name_project, null);
		nameField = (EditText) view.findViewById(R.id.name_project);
		authorField = (EditText) view.findViewById(R.id.author_project);
		nameField.setText(name);
		authorField.setText(author);

		return new AlertDialog.Builder(getActivity())
			.setTitle(getTitle())
			.setView(view)
			.setPositiveButton(R.string.save, this)
			.setNegativeButton(R.string.alert_dialog_cancel, this)
			.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The prefill values are kept, so a recreated dialog shows them again.
		outState.putString(NAME, name);
		outState.putString(AUTHOR, author);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both buttons share this listener, so any click other than save counts as cancel.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			save(nameField.getText().toString(), authorField.getText().toString());
		} else {
			cancel();
		}
	}

	/**
	 * A string resource id for the title.
	 */
	protected int getTitle() {
		return R.string.name_project;
	}

	/**
	 * By default the names go to the editor hosting the dialog.
	 */
	protected void save(String name, String author) {
		((EditPointActivity) getActivity()).nameProject(name, author);
	}

	protected void cancel() {
		((EditPointActivity) getActivity()).cancelNameProject();
	}
}
