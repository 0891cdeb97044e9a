/*
 * Shows a yes/no alert whose message resource id comes from the "message" argument, and hands the
 * stored audio name to the hosting EditPointActivity, which saves it on yes and discards it on no.
 * The name is set through setNameAudio and kept across recreation through the saved-instance
 * bundle.
 */
package com.pridazo.pointfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Fragment para a janela de confirmação "AudioPoint" de 
 * gravação de um audio para um ponto.
 *
 */

public class ConfirmRecordAudioPointDialogFragment extends DialogFragment{

	private static final String AUDIO_NAME = "audio_name";
	
	/**
	 * Set by setNameAudio before showing; a recreated fragment gets it back only from the bundle.
	 */
	private String nameAudio;

	public void setNameAudio(String nameAudio){
		this.nameAudio=nameAudio;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// Arguments must hold an int "message" used as a string resource id.
			int message = getArguments().getInt("message");
			
			if(savedInstanceState!=null){
				nameAudio=savedInstanceState.getString(AUDIO_NAME);
			}
			
			return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
	
	            // The cast means the host activity must be EditPointActivity.
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                ((EditPointActivity)getActivity()).doSaveAudio(nameAudio);
	            }
	        })
	        
	        .setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
	            
	        	@Override
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		((EditPointActivity)getActivity()).doNotSaveAudio(nameAudio);
	            }
	        })
	        
	        .create();
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState){
		// Stored so onCreateDialog can restore it after recreation.
		outState.putString(AUDIO_NAME, nameAudio);
		super.onSaveInstanceState(outState);
	}
}
