/*
 * Shows a full-width bottom panel with audio and text toggle buttons that mirror the host
 * VisualizeActivity's toggle states. Each click forwards to the activity's toggle handler and then
 * rereads its state to set the button's selected look, so the activity owns the state and the
 * dialog only reflects it. A button is hidden when CircleManager reports no points of its type.
 * parent and view are assigned at the start of onCreateDialog, and the selection and visibility
 * helpers depend on both.
 */
package com.pridazo.pointfree;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SwitchContentDialog  extends DialogFragment  implements View.OnClickListener {

	private VisualizeActivity parent = null;
	private View view = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		parent = (VisualizeActivity) this.getActivity();
		view = getActivity().getLayoutInflater().inflate(R.layout.dialog_switch_content, null);
		view.findViewById(R.id.button_toggle_audio).setOnClickListener( this );
		view.findViewById(R.id.button_toggle_text).setOnClickListener( this );

		// Initial selected states come from the activity, so the buttons match its toggles each
		// time the dialog is built.
		selectedAudio();
		selectedText();

		loadButtons();
		
		Dialog dialog = new Dialog(getActivity(), R.style.AppDialog_ShowText);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Especificar posicion
        Window window= dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);

        return dialog;
    }
	
    // OnClick event handler
    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
        	case R.id.button_toggle_audio:
        		parent.onClickToggleAudio();
        		// Reread after the toggle so the button shows the activity's new state rather than
        		// flipping on its own.
        		selectedAudio();
        		break;
        	case R.id.button_toggle_text:
        		parent.onClickToggleText();
        		selectedText();
        		break;
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    // onTouch event handler
    public boolean onTouchEvent( MotionEvent event ) {
        if ( event.getAction() == MotionEvent.ACTION_OUTSIDE ) { 
        	dismiss();
        	return true; 
        }
        return true;
    }

	private void loadButtons(){
		loadAudioButton();
		loadTextButton();
	}
	private void loadAudioButton() {
		// 1: puntos de audio
		if( CircleManager.getInstance().hasTypePoint( Point.AUDIO )) {
			view.findViewById(R.id.button_toggle_audio).setVisibility( View.VISIBLE );
		} else {
			// GONE rather than INVISIBLE, so the hidden button takes no space in the panel.
			view.findViewById(R.id.button_toggle_audio).setVisibility( View.GONE );
		}
	}

	private void loadTextButton() {
		// 2: puntos de texto
		if( CircleManager.getInstance().hasTypePoint( Point.TEXT )) {
			view.findViewById(R.id.button_toggle_text).setVisibility( View.VISIBLE );
		} else {
			view.findViewById(R.id.button_toggle_text).setVisibility( View.GONE );
		}
	}

	private void selectedAudio() {
		view.findViewById(R.id.button_toggle_audio).setSelected( parent.getToggleAudio() );
	}

	private void selectedText() {
		view.findViewById(R.id.button_toggle_text).setSelected( parent.getToggleText() );
	}
}
