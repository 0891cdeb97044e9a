/*
 * Shows a plain alert dialog with a text description set through setText before the dialog is
 * shown. The text is saved under the "text" key and read back in onCreateDialog, so it survives
 * the fragment being recreated.
 */
package com.pridazo.pointfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

public class ShowDetailsProjectDialogFragment extends DialogFragment {
    private static String TEXT = "text";
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Null on first creation, so the value from setText is kept.
        if(savedInstanceState != null) {
            text= savedInstanceState.getString(TEXT);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_show_description, null);
        builder.setView(view);

        TextView textDialog = (TextView) view.findViewById(R.id.dialog_description);
        textDialog.setText(text);
        return builder.create();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(TEXT, text);
        super.onSaveInstanceState(outState);
    }


}
