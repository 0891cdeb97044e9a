package com.pridazo.pointfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The two ways to give a point its audio: record it, or choose a file on the device.
 */
public class ListInputAudioDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] choices = { getString(R.string.record_audio), getString(R.string.audio_from_device) };

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.audio)
			.setItems(choices, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						((EditPointActivity) getActivity()).recordAudio();
					} else {
						((EditPointActivity) getActivity()).getAudioFromCell();
					}
				}
			})
			.create();
	}
}
