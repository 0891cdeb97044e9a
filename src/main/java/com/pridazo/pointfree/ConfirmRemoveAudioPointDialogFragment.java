package com.pridazo.pointfree;

/**
 * Asks before the audio of a point is removed.
 */
public class ConfirmRemoveAudioPointDialogFragment extends ConfirmDeletePointDialogFragment {

	@Override
	protected void positive() {
		host().doRemoveAudio();
	}
}
