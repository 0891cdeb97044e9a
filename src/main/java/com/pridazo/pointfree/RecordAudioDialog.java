package com.pridazo.pointfree;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog that records microphone audio to an MP4 file in the public music directory and hands the
 * file path to the hosting activity, which must be an EditPointActivity.
 */
public class RecordAudioDialog extends DialogFragment implements View.OnClickListener {
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";

    private String audioFile; // Pista de audio temporal mientras se graba
    /**
     * Static, so the recorder is shared by every instance of this dialog; stopRecording sets it
     * back to null, so a second stop does nothing.
     */
    private static MediaRecorder mRecorder = null;
    private Chronometer chronometer;
    private View view;


    static final int STATE_RECORDING = 110;
    static final int STATE_STOPPED = 120;

    /**
     * Starts stopped; each tap on the chronometer layout switches between the two states in
     * runChronometer.
     */
    private int recordState = STATE_STOPPED;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_audio_record, null);

        chronometer = ( Chronometer )view.findViewById(R.id.chronometer);

        // set control almacenados
        view.findViewById(R.id.layout_chronometer).setOnClickListener( this );

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Cancelling reports the file with false; a normal stop in onRecord reports it with true and
     * dismisses.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // detener la grabación de audio en temporizador
        stopRecording();
        chronometer.setBase(SystemClock.elapsedRealtime());
        ((EditPointActivity) getActivity()).audioRecorded(audioFile, false);

    }

    public void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
            chronometer.setBase(SystemClock.elapsedRealtime());
            ((EditPointActivity) getActivity()).audioRecorded(audioFile, true);
            // The dialog closes on every stop, so a new recording needs a new dialog.
            dismiss(); // Al detener la grabación se usa la pista de audio grabada.
        }
    }

    //Creación del proceso para la grabación de audio
    public void recordProcess() {
        onRecord(true);
    }

    /**
     * MediaRecorder needs this order: audio source, then output format, then output file and
     * encoder, then prepare and start.
     */
    public void startRecording() {
        // Define la fuente audio
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // Crea la ruta del audio.

        File f = createAudioFile();
        // Without a file (storage unavailable) nothing can be recorded.
        if (f == null) {
            recordFailed();
            return;
        }
        // audioFile keeps this path until the next start; it is the value sent to audioRecorded.
        audioFile = f.toString();
        mRecorder.setOutputFile(audioFile);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // Inicia el control cronometraje en tiempo real
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();

        // Inica la grabación
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IllegalStateException | IOException e){
            e.printStackTrace();
            recordFailed();
        }

    }

    /**
     * The recording could not start: the recorder is released, and the dialog closes as a
     * recording cancelled with no file, which reopens the audio input list.
     */
    private void recordFailed() {
        mRecorder.release();
        mRecorder = null;
        chronometer.stop();
        ((EditPointActivity) getActivity()).audioRecorded(null, false);
        dismiss();
    }

    /**
     * A recording still running when the dialog goes with its activity frees the microphone.
     */
    @Override
    public void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    public void stopRecord(View view) {
        chronometer.stop();
        // Detiene la carga de la grabación.
        onRecord(false);
    }
    // detener la grabación
    public void stopRecording(){
        if (mRecorder != null) {
            // Stop, reset, release; the null afterwards makes the next startRecording build a
            // fresh recorder.
            mRecorder.stop();
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }
    private File createAudioFile() {
        // Fichero en el directorio público de música; null si no se puede escribir.

        File file = null;
        if (MainActivity.isExternalStorageWritable()) {
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC);

            // The directory is created only when missing; if that fails the method returns null.
            if (storageDir.exists() || storageDir.mkdirs()) {

                // Cerear un nombre de fichero
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                // The name is "AUD_" plus yyyyMMdd_HHmmss plus ".mp4". Two recordings started in
                // the same second get the same name. Locale.US keeps the digits ASCII.
                String audioFileName = "AUD_" + timeStamp;

                file = new File(storageDir.getPath() + File.separator + audioFileName + AUDIO_RECORDER_FILE_EXT_MP4);
            }
        }
        return file;
    }
    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.layout_chronometer:
                runChronometer(v);
                break;
        }
    }

    /**
     * v is the clicked layout, and the label is looked up inside it.
     */
    public void runChronometer( View v ) {

        TextView textActionChronometer = (TextView)v.findViewById(R.id.action_chronometer);

        switch( recordState ) {
            case STATE_RECORDING:
                chronometer.stop(); // Detiene la carga de grabación.
                // Detiene la carga de la grabación.
                onRecord( false );
                textActionChronometer.setText( getString(R.string.action_record) );
                recordState = STATE_STOPPED;
                break;
            case STATE_STOPPED:
                recordState = STATE_RECORDING; // Comienza la grabación
                textActionChronometer.setText(getString(R.string.action_stop));
                recordProcess();
                break;
        }
    }
}
