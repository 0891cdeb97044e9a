package com.pridazo.pointfree;

/**
 * Asks before a point and its content are deleted; the host must be EditPointActivity.
 */
public class ConfirmDeletePointDialogFragment extends ConfirmAlertDialogFragment {

	public ConfirmDeletePointDialogFragment() {
		positiveText = R.string.alert_dialog_yes;
		negativeText = R.string.alert_dialog_no;
	}

	protected EditPointActivity host() {
		return (EditPointActivity) getActivity();
	}

	@Override
	protected void positive() {
		host().doRemovePoint();
	}

	@Override
	protected void negative() {
	}
}
