package com.pridazo.pointfree;

/**
 * Asks before the edition of a project ends.
 */
public class ConfirmExitEditionDialogFragment extends ConfirmDeletePointDialogFragment {

	@Override
	protected void positive() {
		host().doExitEdition();
	}

	@Override
	protected void negative() {
		host().doNotExitEdition();
	}
}
