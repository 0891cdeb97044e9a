/*
 * Shows a bottom-anchored dialog that plays one audio file, with a seek bar, elapsed and total
 * time labels, a play/pause toggle and, from the visualize screen, a share button. getInstance
 * hands out a single shared dialog, and setAudioFile supplies the path before it is shown.
 * onCreateDialog builds the MediaPlayer, falling back to a stored or freshly made copy of the file
 * when the first path cannot be opened. play and continueInPause start playback and schedule
 * UpdateSongTime every 100 ms to move the bar and label. onSaveInstanceState stops the player and
 * records its position, onStart rebuilds it and resumes there, and onCancel releases everything
 * and tells the host activity.
 */
package com.pridazo.pointfree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class MediaPlayerPointDialog extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

	/**
	 * These are static, so the views, player and handler are shared by every instance, and the
	 * UpdateSongTime runnable reads them directly.
	 */
	private static TextView startTimeField,endTimeField;
	/**
	 * Both times are in milliseconds: startTime is the shown position and finalTime the track
	 * duration.
	 */
	private double startTime = 0;
	private double finalTime = 0;
	private static MediaPlayer mpAudio;
	private static Handler myHandler;
	private static SeekBar progressbar;
	
	
	/**
	 * States passed to dialogEvents: a selected toggle button means playing and an unselected one
	 * means paused.
	 */
	static final int MEDIA_PLAYER_PLAY_AUDIO = 13;
	static final int MEDIA_PLAYER_PAUSE_AUDIO = 14;
	
	/**
	 * Bundle keys that carry the file, the resume position and the restart flag across fragment
	 * recreation.
	 */
	private static final String AUDIO_FILE = "audio_file";
    private static final String AUDIO_STOP_TIME = "audio_stop_time";
    private static final String AUDIO_RESTARTED = "audio_restarted";
    
	/**
	 * Cleared only in onCancel, so getInstance keeps returning the same dialog until it is
	 * cancelled.
	 */
	private static MediaPlayerPointDialog instance = null;
	
	private String audioFile;
	/**
	 * Selects which host callback runs on cancel and whether the share button is shown.
	 */
	private int activity;
	private View view;
	
	/**
	 * Position in milliseconds where playback resumes after a stop.
	 */
	private int stopTime;
	/**
	 * True once state was saved; it makes onCreateDialog skip auto-play and onStart rebuild the
	 * player.
	 */
	private boolean restarted;

	public static MediaPlayerPointDialog getInstance(int activity){
		
		// The activity argument is stored only when the dialog is first made, so a later call with
		// a different value still gets the first one.
		if (instance == null) {
			instance = new MediaPlayerPointDialog();
			Bundle args = new Bundle();
			args.putInt("activity", activity);
			instance.setArguments(args);
		}
			
		return instance;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// After recreation the file comes from the bundle; on a first show it must already have
		// been set through setAudioFile.
		if (savedInstanceState != null) {
			audioFile = savedInstanceState.getString(AUDIO_FILE);
			stopTime = savedInstanceState.getInt(AUDIO_STOP_TIME);
			restarted = savedInstanceState.getBoolean(AUDIO_RESTARTED);
		}
		
		activity = getArguments().getInt("activity");
		
		// MediaPlayer.create returns null when the source cannot be prepared, which triggers the
		// fallback below.
		mpAudio = MediaPlayer.create(getActivity(), Uri.parse(audioFile));
		if (mpAudio==null) {
			
			// The preferences map each original path to the path of its copy, so a copy is made
			// only once per file.
			SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
			
			
			String externalFileAudio = settings.getString(audioFile,"none");
			
			// "none" is the default returned when no copy has been recorded yet.
			if (externalFileAudio.equals(new String("none"))) {
				// The returned path is saved under the original path as key and used for this and
				// later opens.
				String tempExternalFile = Audio.getCopyFromInternal(audioFile, getActivity());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(audioFile, tempExternalFile);
				editor.commit();
				audioFile = tempExternalFile;
			}else{
				audioFile = externalFileAudio;
			}
			
			
			mpAudio = MediaPlayer.create(getActivity(), Uri.parse(audioFile));
		}
			
		view = getActivity().getLayoutInflater().inflate(R.layout.dialog_audio_play,null);
		
		// 2: opened from the visualize screen
		if(activity == 2)
			view.findViewById(R.id.btn_share_audio).setVisibility(View.VISIBLE);
		
		// The listener is set whatever the visibility, so the click only happens when the button
		// is shown.
		view.findViewById(R.id.btn_share_audio).setOnClickListener(this);

		startTimeField = (TextView) view.findViewById(R.id.InitialTime);
		endTimeField = (TextView) view.findViewById(R.id.endTime);
		progressbar = (SeekBar) view.findViewById(R.id.SeekBar);
		progressbar.setClickable(true);
		progressbar.setOnSeekBarChangeListener(this);
		
		// On a first show playback starts at once; after a restore, onStart resumes at stopTime
		// instead.
		if(!restarted){
			play();
		}
		
		ImageButton playAudioButton = (ImageButton)view.findViewById(R.id.btn_toggle_audio);
		playAudioButton.setOnClickListener(this);
		
		// Builds a titleless dialog with a transparent background and a show animation, pinned to
		// the bottom of the screen at full width.
		Dialog dialog = new Dialog(getActivity(), R.style.AppDialog_DoNotDim_MediaPlayer);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationDialog_ShowAudio;
		
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		
		return dialog;
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Recorded before the player stops, so the recreated fragment can resume at the same
		// position.
		restarted = true;
		stopTime = mpAudio.getCurrentPosition();
		savedInstanceState.putString(AUDIO_FILE, audioFile);
		savedInstanceState.putInt(AUDIO_STOP_TIME, stopTime);
		savedInstanceState.putBoolean(AUDIO_RESTARTED, restarted);
		// Stopping the player and removing the pending tick keeps the runnable from touching the
		// old views.
		mpAudio.stop();
		myHandler.removeCallbacks(UpdateSongTime);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onStart(){
		
		super.onStart();
		
		if (restarted) {
			// The player that onCreateDialog made, or that onSaveInstanceState stopped, is
			// released before its replacement.
			mpAudio.release();
			mpAudio = MediaPlayer.create(getActivity(), Uri.parse(audioFile));
			continueInPause();
		}
		// Cleared so that a later onStart without a fresh save does not rebuild the player again.
		restarted = false;
	}
	
	/**
	 * Pairs with pausePlayer, which stops the player and stores stopTime before this call resumes
	 * there.
	 */
	public void continuePlayer(){
		// A stopped MediaPlayer cannot start again without preparing, so a fresh one is created
		// before resuming at stopTime; the stopped one is released.
		mpAudio.release();
		mpAudio = MediaPlayer.create(getActivity(), Uri.parse(audioFile));
		continueInPause();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		mpAudio.stop();
		mpAudio.release();
		myHandler.removeCallbacks(UpdateSongTime);
		// 2: visualize screen, 1: edit point screen
		if(activity == 2){
			((VisualizeActivity)getActivity()).exitShowContent();
		}else if(activity == 1){
			((EditPointActivity)getActivity()).screenEvents(EditPointActivity.SHOW_PANEL);
		}
		instance = null;
	}
	
	public String getAudioFile(){
		return audioFile;
	}
	
	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
        
        // The bar's max is the duration in ms, so this fraction times finalTime gives back the
        // progress: max 120000 and progress 30000 give 0.25, so the seek is to 30000 ms.
        double val = (double) seekBar.getProgress() / seekBar.getMax();
        
        int currentDuration = (int) (finalTime * val);
		mpAudio.seekTo(currentDuration);
        
        
	}

	
	/**
	 * Starts playback with a new handler, seeks to stopTime, and sets the bar's max to the
	 * duration so progress equals the position in milliseconds.
	 */
	public void continueInPause(){
		mpAudio.start();
		
		myHandler = new Handler();
		
		mpAudio.seekTo(stopTime);
		finalTime = mpAudio.getDuration();
		startTime = stopTime        ;
		
		progressbar.setMax((int) finalTime);

		// Formats as minutes:seconds: 125000 ms gives toMinutes 2 and toSeconds 125, so 125 - 120
		// = 5 and the text is "2:05".
		endTimeField.setText(String.format("%d:%02d", 
			    TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
			    TimeUnit.MILLISECONDS.toSeconds((long) finalTime) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
		startTimeField.setText(String.format("%d:%02d", 
			    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
			    TimeUnit.MILLISECONDS.toSeconds((long) startTime) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));

		progressbar.setProgress((int)startTime);
		
		// The first tick comes after 100 ms; each tick then schedules the next.
		myHandler.postDelayed(UpdateSongTime,100);
		
		dialogEvents(MEDIA_PLAYER_PLAY_AUDIO);
		
	}
	
	/**
	 * Starts from the player's current position, so after pause it resumes where it stopped, then
	 * refreshes the labels, bar and button.
	 */
	public void play(){
		mpAudio.start();
		
		myHandler = new Handler();
		
		finalTime = mpAudio.getDuration();
		startTime = mpAudio.getCurrentPosition();
		
		progressbar.setMax((int) finalTime);

		endTimeField.setText(String.format("%d:%02d", 
			    TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
			    TimeUnit.MILLISECONDS.toSeconds((long) finalTime) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
		startTimeField.setText(String.format("%d:%02d", 
			    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
			    TimeUnit.MILLISECONDS.toSeconds((long) startTime) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));

		dialogEvents(MEDIA_PLAYER_PLAY_AUDIO);
		
		progressbar.setProgress((int)startTime);
		
		myHandler.postDelayed(UpdateSongTime,100);
	}
	
	/**
	 * Every 100 ms it updates the label and bar from the player and reposts itself; only
	 * removeCallbacks stops it. When less than 100 ms remain, it flips the button to paused so the
	 * next press calls play.
	 */
	private Runnable UpdateSongTime = new Runnable() {
		public void run() {
			
			startTime = mpAudio.getCurrentPosition();
			startTimeField.setText(String.format("%d:%02d", 
				    TimeUnit.MILLISECONDS.toMinutes((long) startTime),
				    TimeUnit.MILLISECONDS.toSeconds((long) startTime) - 
				    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
				
			progressbar.setProgress((int)startTime);
			myHandler.postDelayed(this, 100);
			if((mpAudio.getDuration() - mpAudio.getCurrentPosition())<100){
				dialogEvents(MEDIA_PLAYER_PAUSE_AUDIO);
			}
		}
	};

	/**
	 * pause keeps the position, so a later play continues from it.
	 */
	private void pause() {
				
		dialogEvents(MEDIA_PLAYER_PAUSE_AUDIO);
		
		mpAudio.pause();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_toggle_audio:{
			// The selected state, set by dialogEvents, tells whether audio is playing.
			if(view.isSelected())
				pause();
			else
				play();
		}break;
		case R.id.btn_share_audio:{
			shareAudio();
		}break;
		}
	}

	/**
	 * Only the two MEDIA_PLAYER constants change the button; any other value does nothing.
	 */
	public void dialogEvents(int estado){
		
		switch(estado){
		case MEDIA_PLAYER_PLAY_AUDIO:
			view.findViewById(R.id.btn_toggle_audio).setSelected(true);
		break;
		case MEDIA_PLAYER_PAUSE_AUDIO:
			view.findViewById(R.id.btn_toggle_audio).setSelected(false);
		break;
		}
	}
	
    /**
     * Casts the host to VisualizeActivity, which matches the share button being made visible only
     * from that screen.
     */
    private void shareAudio() {
    	((VisualizeActivity)getActivity()).shareAudio(audioFile);
    	pausePlayer();
    }
    
    private void pausePlayer() {
    	// The position is read before stop; continuePlayer later uses it to resume.
    	stopTime = mpAudio.getCurrentPosition();
    	mpAudio.stop();
		myHandler.removeCallbacks(UpdateSongTime);
    }

	
	
}
