package com.pridazo.pointfree;

/**
 * Asks before the text of a point is removed.
 */
public class ConfirmRemoveTextPointDialogFragment extends ConfirmDeletePointDialogFragment {

	@Override
	protected void positive() {
		host().doRemoveText();
	}
}
