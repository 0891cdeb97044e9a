package com.pridazo.pointfree;

/**
 * Leaving a new project: save names it first, discard deletes it.
 */
public class ConfirmExitCreationDialogFragment extends ConfirmDeletePointDialogFragment {

	public ConfirmExitCreationDialogFragment() {
		positiveText = R.string.save;
		negativeText = R.string.discard;
	}

	@Override
	protected void positive() {
		host().doSaveAndExitCreation();
	}

	@Override
	protected void negative() {
		host().doExitCreation();
	}
}
