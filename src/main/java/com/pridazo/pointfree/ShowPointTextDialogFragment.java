/*
 * Shows a point's text in an untitled, transparent dialog placed at the screen coordinates given
 * to newInstance, with an icon that hands the text to the host activity for sharing. The position
 * travels in the fragment arguments, while the text, set through setText, is carried across
 * recreation in the saved state. The host must be a VisualizeActivity: cancelling the dialog calls
 * its exitShowContent and the share icon calls its shareText.
 */
package com.pridazo.pointfree;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class ShowPointTextDialogFragment extends DialogFragment implements View.OnClickListener {
    private static String TEXT = "text";
    private String text = "";
    private float x, y;


    public void setText(String text) {
        this.text = text;
    }

    static ShowPointTextDialogFragment newInstance(float x, float y) {
        ShowPointTextDialogFragment f = new ShowPointTextDialogFragment();

        // Supply the position as arguments.
        Bundle args = new Bundle();
        args.putFloat("x", x);
        args.putFloat("y", y);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if(savedInstanceState != null) {
            text = savedInstanceState.getString(TEXT);
        }

        // Requires the arguments set by newInstance.
        x = getArguments().getFloat("x");
        y= getArguments().getFloat("y");

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_show_text, null);
        view.findViewById(R.id.iconSharedAudio).setOnClickListener(this);

        TextView textDialog = (TextView) view.findViewById(R.id.dialog_description);
        textDialog.setText(text);

        Dialog dialog = new Dialog(getActivity(), R.style.AppDialog_ShowText);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationDialog_ShowText;
        // Especificar posicion
        Window window= dialog.getWindow();
        // With TOP|LEFT gravity, wlp.x and wlp.y act as pixel offsets from the top-left corner, so
        // (120.6, 40) places the dialog at 120, 40.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.x = (int)x;
        wlp.y = (int)y;
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Applies the position and wrap-content size, together with the animation style set on
        // this same attributes object above.
        window.setAttributes(wlp);
        return dialog;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(TEXT, text);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        switch ( view.getId() ) {
            case R.id.iconSharedAudio:
                shareText();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((VisualizeActivity) getActivity()).exitShowContent();
    }


    private void shareText(){
        ((VisualizeActivity)getActivity()).shareText(text);
    }

}
