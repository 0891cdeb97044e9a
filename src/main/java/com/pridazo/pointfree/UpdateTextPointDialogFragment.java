package com.pridazo.pointfree;

/**
 * Edits the text of a point, its field filled with the current text.
 */
public class UpdateTextPointDialogFragment extends InputTextPointDialogFragment {

	public void setText(String text) {
		this.text = text;
	}

	@Override
	protected void save(String text) {
		((EditPointActivity) getActivity()).updateTextPoint(text);
	}
}
