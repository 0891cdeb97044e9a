/*
 * Shows a project's image with its points, and lets the user open a point's text or audio, edit
 * the points, share the project and choose which kinds of points are visible. LoaderProjectTask
 * reads the project and its image off the main thread, then inflates the circles view if it is
 * absent and hands it any restored scale, matrix and dimensions. saveValues copies the view's
 * state (matrix, scale, sizes, highlighted circle, audio and text toggles) into fields, which go
 * into the instance bundle and are pushed back in onPostExecute, onRestart and onResume. One
 * Handler runs the timers: the action bar hides 3 seconds after showMenu, and delayShow and
 * waitTouch open and close a 3-second touch window through inHide.
 */
package com.pridazo.pointfree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

/**
 * Muestra la visualización de los puntos agregados por el usuario.
 * 
 */
public class VisualizeActivity extends FragmentActivity {

	/**
	 * Códigos de petición para las actividades lanzadas.
	 */
	static final int EDIT_POINT_REQUEST = 1;
	/**
	 * Also the argument to MediaPlayerPointDialog.getInstance, both when the player dialog is
	 * opened and when the share chooser returns in onActivityResult.
	 */
	static final int SHARE_AUDIO_REQUEST = 2;
	
	/**
	 * Proyecto visualizado.
	 */
	protected Project project;
	
	/**
	 * Imagen asociada al proyecto.
	 */
	protected Image image;
	
	/**
	 * Sonido del proyecto.
	 */
	protected Audio audio;
	
	/**
	 * Texto del proyecto.
	 */
	protected Text text;
	
	/**
	 * Bandera de vista bloqueada.
	 */
	protected boolean blockedView;

	protected int mode;
	
	/**
	 * Constantes que indican los estados de visibilidad de la vista de puntos.
	 */
    static final int HIDE_ALL_POINTS_SCREEN = 0;
    static final int SHOW_ALL_POINTS_SCREEN = 1;
    static final int TEXT_POINTS_SCREEN = 2;
    static final int AUDIO_POINTS_SCREEN = 3;
    
    /**
     * Estado actual de visibilidad de la vista.
     */
    int screenState = HIDE_ALL_POINTS_SCREEN;

    /**
     * Cambio de tamaño del último punto tocado.
     */
    protected float handlingCircleScale;
    
    /**
     * Bandera que indica si se está manejando un círculo.
     */
    protected boolean handling;
    
    /**
     * Último circulo manejado.
     */
    protected Circle handlingCircle;
    
    /**
     * Escala de la pantalla con respecto a la imagen original.
     */
    protected float currentScreenScale;
    
    /**
     * Matriz de valores de la imagen.
     */
    protected float matrixValues[];
    
    /**
     * Matriz de imagen.
     */
    protected Matrix matrix;
    
    /**
     * Dimensiones de la imagen original con la matriz aplicada.
     */
    protected float origWidth, origHeight;
    
    /**
     * Dimensiones de la vista.
     */
    protected int viewWidth, viewHeight;
    
    /**
     * Manejador de eventos.
     */
	Handler getTouchEvent;
	/**
	 * Built in onOptionsItemSelected to start the export service with the project id.
	 */
	Intent intentShare;
		
	/**
	 * Bandera de espera de toque.
	 */
    private boolean inHide = true;
    
    /**
     * Bandera para saber si la vista se ha creado.
     */
    private boolean createView = false;

    /**
     * Círculo a resaltar.
     */
    private int idCircleHighlight = -1;
     
    /**
     * Toggle audio y texto cuando se recrea el activity.
     */
    private boolean toggleAudio = true;
    /**
     * Both toggles start true, so text and audio points are shown on a fresh start; after
     * recreation they come from the bundle and are pushed into the view.
     */
    private boolean toggleText = true;

    /**
     * Variable de estado.
     */
    private boolean toggleMenu = true;
    
	/**
	 * Abre una espera de toque de 3 segundos.
	 */
    Runnable delayShow = new Runnable() {
        public void run() {
        	// Runs only while no window is open: it drops any pending waitTouch, opens the window
        	// (inHide false) and schedules waitTouch 3000 ms later to close it.
        	if(inHide) {
	            getTouchEvent.removeCallbacks(waitTouch);
	            inHide = false;
	    		getTouchEvent.postDelayed(waitTouch, 3000);
        	}
        }
    };

	/**
	 * Ocultar el menú al terminar la espera.
	 */
    Runnable delayShowMenu = new Runnable() {
        public void run() {
        	// toggleMenu is cleared before hiding so that the next touchDown flips it back to true
        	// and shows the bar again.
        	toggleMenu = false;
    		hideMenu();
        }
    };
    
	/**
	 * Cierra la espera de toque.
	 */
    Runnable waitTouch = new Runnable() {
        public void run() {
            // Closing the window lets the next delayShow open a new one.
            inHide = true;
        }
    };

    /**
     * Nombre de parámetros guardados en instancias del activity.
     */
    static final String SCREEN_STATE = "screen_state";
    static final String SCREEN_CHANGED = "screen_changed";
	/**
	 * Each key is written in onSaveInstanceState and read in onCreate; if only one side changes,
	 * the read returns the type's default (0, false or null).
	 */
	static final String ID_PROJECT = "id_project";
	static final String MATRIX_VALUE = "matrix_value";
	static final String CURRENT_SCALE = "current_scale";
	static final String ORIG_W = "orig_w";
	static final String ORIG_H = "orig_h";
	static final String VIEW_W = "view_w";
	static final String VIEW_H = "view_h";
	static final String INHIDE = "inhide";
	static final String ID_CIRCLE_HIGHLIGHT = "id_circle_highlight";
	static final String TOGGLE_AUDIO = "toggle_audio";
	static final String TOGGLE_TEXT = "toggle_text";
	static final String TOGGLE_MENU = "toggle_menu";

    /**
     * Mensajes enviados al handler.
     */
    static final int TOUCH_POINT_TEXT = 16;
    static final int TOUCH_POINT_AUDIO = 17;
    static final int SHOW_PANEL = 1;
    static final int HIDE_PANEL = 2;
    static final int SHOW_ALL_POINTS = 3;
    static final int SHOW_TEXT_POINTS = 4;
    static final int SHOW_AUDIO_POINTS = 5;
    static final int HIDE_AUDIO_POINTS = 5;
    static final int HIDE_TEXT_POINTS = 6;
    static final int HIDE_ALL_POINTS = 7;
    static final int LOAD_STATE = 8;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visualize);

		// Created on the main thread, so every posted Runnable runs on the UI thread; it must
		// exist before showMenu below posts delayShowMenu.
		getTouchEvent = new Handler();
		
        // project is null after recreation, so the loader always reloads it here.
        if(savedInstanceState != null) {
        	// Restored path: the fields are refilled before the loader runs so onPostExecute can
        	// pass them to the view; getInt returns 0 for a missing key.
        	int idProject = savedInstanceState.getInt(ID_PROJECT);
        	screenState = savedInstanceState.getInt(SCREEN_STATE);
        	currentScreenScale = savedInstanceState.getFloat(CURRENT_SCALE);
        	inHide = savedInstanceState.getBoolean(INHIDE);
        	matrixValues = savedInstanceState.getFloatArray(MATRIX_VALUE);
        	origWidth = savedInstanceState.getFloat(ORIG_W);
        	origHeight = savedInstanceState.getFloat(ORIG_H);        	
        	viewWidth = savedInstanceState.getInt(VIEW_W);
        	viewHeight = savedInstanceState.getInt(VIEW_H);
        	idCircleHighlight = savedInstanceState.getInt(ID_CIRCLE_HIGHLIGHT);
        	toggleAudio = savedInstanceState.getBoolean(TOGGLE_AUDIO);
        	toggleText = savedInstanceState.getBoolean(TOGGLE_TEXT);
        	toggleMenu = savedInstanceState.getBoolean(TOGGLE_MENU);
        	createView = true;
        	
        	// project is still null in the new instance, so doInBackground reads it again from the
        	// restored id.
        	new LoaderProjectTask().execute(idProject, null, null);
        }
        else {
        	
        	//Limpiar los datos de entorno.
    		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    		// A fresh start wipes this activity's private preferences; commit writes synchronously
    		// before the project is loaded.
    		SharedPreferences.Editor editor = settings.edit();
    		editor.clear();
    		editor.commit();

        	//Obtener proyecto al que se hace referencia.
        	Intent intent = getIntent();

        	if(intent != null) {

        		Bundle params = intent.getExtras();

        		// The POSITION extra carries the project id; a value that is not an Integer fails
        		// the cast with ClassCastException.
        		if(params != null && params.get("POSITION") != null) {
        			int idProject = (Integer) params.get("POSITION");

        			new LoaderProjectTask().execute(idProject, null, null);
        		}
        	}
        }
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Shows the bar and starts its 3-second auto-hide.
		showMenu();
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      // Runs first so the fields hold the view's current matrix, sizes and toggles before they are
      // written below.
      saveValues();
      
      // If the loader has not finished, project is still null and the id comes from the intent.
      if (project != null) {
        savedInstanceState.putInt(ID_PROJECT, project.getId());
      } else {
        savedInstanceState.putInt(ID_PROJECT, getIntent().getIntExtra("POSITION", 0));
      }
      
      savedInstanceState.putInt(SCREEN_STATE, screenState);
      // matrixValues stays null until saveValues has found the view, and a null array is stored as
      // such.
      savedInstanceState.putFloatArray(MATRIX_VALUE, matrixValues);
      savedInstanceState.putFloat(CURRENT_SCALE, currentScreenScale);
      savedInstanceState.putFloat(ORIG_W, origWidth);
      savedInstanceState.putFloat(ORIG_H, origHeight);
      savedInstanceState.putInt(VIEW_W, viewWidth);
      savedInstanceState.putInt(VIEW_H, viewHeight);
      savedInstanceState.putBoolean(INHIDE, inHide);
      savedInstanceState.putInt(ID_CIRCLE_HIGHLIGHT, idCircleHighlight);
      savedInstanceState.putBoolean(TOGGLE_AUDIO, toggleAudio);
      savedInstanceState.putBoolean(TOGGLE_TEXT, toggleText);
      savedInstanceState.putBoolean(TOGGLE_MENU, toggleMenu);
      
      super.onSaveInstanceState(savedInstanceState);
    }
    
    
    @Override
    protected void onStop() {
		super.onStop();
		
		//Pausar la vista.
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);
		
		if(c != null) {
			// createView is set only when the view exists; pause is handed to the view before the
			// activity is hidden.
			createView = true;
			c.pause();
		}
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
		// Setting the content view again replaces the hierarchy, so the circles layout is inflated
		// only when it is absent, and then receives the highlight and toggles last captured by
		// saveValues.
		setContentView(R.layout.activity_visualize);
		
		LinearLayout circleViewLayout = (LinearLayout) findViewById(R.id.circleViewVisualizeLayout);
		LinearLayout myLayout = (LinearLayout) findViewById(R.id.linearLayoutCircleViewVisualize);
		
		if(circleViewLayout == null) {
			View hiddenInfo = getLayoutInflater().inflate(R.layout.visualize_circlesview, myLayout, false);
			myLayout.addView(hiddenInfo);
			
			CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);
			c.setIdCircleHighlight(idCircleHighlight);
			c.setToggleCircleAudio(toggleAudio);
			c.setToggleCircleText(toggleText);
			// Unlike the loader path, which passes true and the previous matrix and sizes, this
			// path passes false; onResume then applies the matrix if one was captured.
			c.setCreateView(false);
		}

		showMenu();
    }

	@Override
	public void onResume() {
		super.onResume();
		
		//Reanudar la vista.
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);
		
		// matrix is set only by saveValues, so on the first resume after onCreate the view keeps
		// its own state.
		if(c != null && matrix != null) {
			c.setMatrix(matrix);
			c.setHandlingCircleScale(handlingCircleScale);
			c.setHandling(handling);
			c.setViewWidth(viewWidth);
			c.setViewHeight(viewHeight);
			c.setOrigWidth(origWidth);
			c.setOrigHeight(origHeight);
			c.setCurrentScreenScale(currentScreenScale);
			// The points follow the restored matrix: a result can arrive before it is restored.
			c.updateCirclesAndImageScale();
		}
	}

    /**
     * Does nothing until the circles view is inflated, so fields keep their restored or initial
     * values while the loader is still running.
     */
    private void saveValues() {
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);

		if(c != null) {
			matrix = c.getMatrix();
			// Matrix.getValues fills nine entries, so the array needs at least that length.
			matrixValues = new float[9];
			matrix.getValues(matrixValues);
			handlingCircleScale = c.getHandlingCircleScale();
			currentScreenScale = c.getCurrentScreenScale();
			handling = c.isHandling();
			viewWidth = c.getViewWidth();
			viewHeight = c.getViewHeight();
			origWidth = c.getOrigWidth();
			origHeight = c.getOrigHeight();
			idCircleHighlight = c.getIdCircleHighlight();
			toggleAudio = c.isToggleCircleAudio();
			toggleText = c.isToggleCircleText();
		}
	}
    
    public boolean getToggleAudio() {
    	return toggleAudio;
    }
    
    public boolean getToggleText() {
    	return toggleText;
    }
    
	private void touchPoint() {
		// A touch on a point closes an open window at once: it cancels the pending delayShow and
		// waitTouch and resets inHide.
		if (!inHide) {
			getTouchEvent.removeCallbacks(delayShow);
			getTouchEvent.removeCallbacks(waitTouch);
			
			inHide = true;
		}
	}
	
	private void highlightPoint() {
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);

		if(c != null) {
			c.highlightPoint();
  		}
	}
	
	public void touchMove() {
		toggleMenu = false;
		hideMenu();
	}
	
	public void touchDown() {
		// Each tap flips the bar; showing it restarts the 3-second auto-hide, hiding it cancels
		// that timer.
		toggleMenu = !toggleMenu;
		if(toggleMenu) {
			showMenu();
		}
		else {
			hideMenu();
		}
	}
	
	private void hideMenu() {
		getActionBar().hide();
		// Cancelling the pending auto-hide keeps delayShowMenu from firing again after a manual
		// hide.
		getTouchEvent.removeCallbacks(delayShowMenu);
	}

	private void showMenu() {
		// Removing before posting keeps at most one auto-hide pending; for example, calls 1 s
		// apart hide the bar 3 s after the second call.
		getTouchEvent.removeCallbacks(delayShowMenu);
		toggleMenu = true;
		getActionBar().show();
  		getTouchEvent.postDelayed(delayShowMenu, 3000);
	}

	/**
	 * @return the project
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * @param project the project to set
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * @return the image
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * @param image the image to set
	 */
	public void setImage(Image image) {
		this.image = image;
	}
	
	// Ir al servicio
	// Ir a editar
	// Mostrar texto, sonido, todo nada	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
		// The menu depends on whether CircleManager has loaded points; circlesLoaded calls
		// invalidateOptionsMenu so this runs again once they load.
		if(CircleManager.getLoaded() && CircleManager.getInstance().hasPoint()) {
			if(CircleManager.getInstance().hasPoint()) {
				inflater.inflate(R.menu.visualize_n_points, menu);
			}
		}
		else{
			inflater.inflate(R.menu.visualize_zero_points, menu);
		}
		
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	NavUtils.navigateUpFromSameTask(this);
	            return true;
	        case R.id.action_share:
	        	// project is set only by the loader, so sharing needs the load to have finished.
	        	intentShare = new Intent("SERVICE_MAKE_FILE_EXPORTATION_FREE");
	        	intentShare.putExtra("POSITION", project.getId());
	        	startService(intentShare);
	        	ShareFile share = new ShareFile(this, Exportation.getFileProject(this, project));
	        	share.share();
	        	return true;
	        case R.id.action_edit:
	        	edit_action();
	            return true;
	        case R.id.action_points:
	        	// Showing the bar again restarts its hide timer while the dialog opens.
	        	showMenu();
	        	SwitchContentDialog switchContent = new SwitchContentDialog();
	        	switchContent.show(getSupportFragmentManager(), "dialog");
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private void edit_action() {
		Intent editProject = new Intent(this, EditPointActivity.class);
		editProject.putExtra("POSITION", project.getId());
		editProject.putExtra("parent_activity", 2);
		// Started for a result so onActivityResult can refresh the circles when the edit finishes
		// with RESULT_OK.
		startActivityForResult(editProject, EDIT_POINT_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == EDIT_POINT_REQUEST) {
		    // Only an OK result refreshes the circles and image scale; any result from the share
		    // chooser resumes the audio player.
		    if (resultCode == RESULT_OK) {
				CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);
				
				if(c != null) {
					c.updateCirclesAndImageScale();
		      	}
		    }
		}
	    else {
	    	if(requestCode == SHARE_AUDIO_REQUEST) {
	    		
				MediaPlayerPointDialog mediaPlayerDialogFragment = 
						MediaPlayerPointDialog.getInstance(SHARE_AUDIO_REQUEST);
				
				mediaPlayerDialogFragment.continuePlayer();
	    	}
	    }
	}
	
	private void showText() {
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);

		if(c != null) {
			c.showPointsText();
  		}
	}
	
	private void showAudio() {
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);

		if(c != null) {
			c.showPointsAudio();
  		}
	}
	
	private void hideAudio() {
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);

		if(c != null) {
			c.hidePointsAudio();
  		}
	}
	
	private void hideText() {
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);

		if(c != null) {
			c.hidePointsText();
  		}
	}
	
	public void initPoints() {
		// Applies both stored toggles to the view, each either showing or hiding its kind of
		// point.
		changePointAudioState();
		changePointTextState();
	}
	
	public void touchPointAudio(int idPoint) {
		// Closes the touch window and highlights the point before the player dialog opens with the
		// audio URI found by point id.
		touchPoint();
		highlightPoint();
		audio = AudioDB.getInstance(this).getAudioPoint(idPoint);
		
		MediaPlayerPointDialog mediaPlayerDialogFragment = 
				MediaPlayerPointDialog.getInstance(SHARE_AUDIO_REQUEST);
		
		mediaPlayerDialogFragment.setAudioFile(audio.getUri());
		mediaPlayerDialogFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void touchPointText(int idPoint, PointF location) {
		touchPoint();
		text = TextDB.getInstance(this).getTextPoint(idPoint);
		
		// An empty text only shows a toast and leaves the point unhighlighted; otherwise the
		// dialog is placed at the touch location.
		if(text.isEmpty()) {
			notifyNoContent();
		}
		else{
			highlightPoint();
			ShowPointTextDialogFragment textDialogFragment = ShowPointTextDialogFragment.newInstance(location.x, location.y);
			textDialogFragment.setText(text.getContent());
			textDialogFragment.show(getSupportFragmentManager(), "upText");
		}
	}

	private void notifyNoContent() {
		Toast.makeText(this, getString(R.string.noContent), Toast.LENGTH_SHORT).show();
	}
	
	public void circlesLoaded() {
		// Rebuilds the options menu so onCreateOptionsMenu sees the loaded circles.
		invalidateOptionsMenu();
	}
	
	public void exitShowContent() {
		
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);

		if(c != null) {
			// Undoes the highlight set by highlightPoint when a point's content was shown.
			c.removeHighlightPoint();
  		}
	}
	
	/**
	 * AsyncTask que carga el proyecto y su imagen y prepara la vista de puntos.
	 */
  	private class LoaderProjectTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Integer... id) {
			
			//Carga del proyecto y su imagen desde la base de datos.
			if(id != null && VisualizeActivity.this.project == null) {
				
				Context context = VisualizeActivity.this;
				project = ProjectDB.getInstance(context).getProject(id[0]);
				image = ImageDB.getInstance(context).getImage(project.getIdImage());

			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			LinearLayout circleViewLayout = (LinearLayout) findViewById(R.id.circleViewVisualizeLayout);
			LinearLayout myLayout = (LinearLayout) findViewById(R.id.linearLayoutCircleViewVisualize);
			
			// The circles layout is added once; when it is already present, the existing view is
			// reused.
			if(circleViewLayout == null) {
				View hiddenInfo = getLayoutInflater().inflate(R.layout.visualize_circlesview, myLayout, false);
				myLayout.addView(hiddenInfo);
			}
			
			CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);
			
			if(c != null) {
				createView = true;
				c.setCreateView(createView);
				
				// currentScreenScale is nonzero only when state was restored or saved, so a first
				// launch skips these setters; origWidth and origHeight are passed as the previous
				// match-view sizes.
				if(currentScreenScale != 0) {
					c.setCurrentScreenScale(currentScreenScale);
					c.setPrevMatrix(matrixValues);
					c.setPrevMatchViewHeight(origHeight);
					c.setPrevMatchViewWidth(origWidth);
					c.setPrevViewHeight(viewHeight);
					c.setPrevViewWidth(viewWidth);
					c.setIdCircleHighlight(idCircleHighlight);
					c.setToggleCircleAudio(toggleAudio);
					c.setToggleCircleText(toggleText);
				}
			}
			
			// Runs on the UI thread after doInBackground, so the project loaded there is available
			// for the title.
			getActionBar().setTitle(project.getNameString());

		}
	}

	/**
	 * Método que cambia el estado de visibilidad del contenido de audio.
	 */
	private void changePointAudioState() {
		
		if(toggleAudio) showAudio();
		else hideAudio();
		
	}
	
	/**
	 * Método que establece el nuevo valor de toggle para el audio al pulsar
	 * el botón.
	 */
	public void onClickToggleAudio() {
		
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);

		if(c != null) {
			// The field takes the value the view returns, so the state saved in the bundle matches
			// what the view shows.
			toggleAudio = c.toggleCircleAudio();
  		}
	}
	
	/**
	 * Método que cambia el estado de visibilidad del contenido de texto.
	 */
	private void changePointTextState() {
		
		if(toggleText) showText();
		else hideText();
		
	}
	
	/**
	 * Método que establece el nuevo valor de toggle para el texto al pulsar
	 * el botón.
	 */
	public void onClickToggleText() {
		
		CirclesViewVisualize c = (CirclesViewVisualize) findViewById(R.id.circle_view_visualize);

		if(c != null) {
			toggleText = c.toggleCircleText();
  		}
	}
	
	public void shareAudio(String path) {
		Intent share = new Intent(Intent.ACTION_SEND);
		// The path returned by Audio.getCopyFromInternal becomes the file Uri attached as
		// EXTRA_STREAM.
		String audioExternalUri = Audio.getCopyFromInternal(path, this);
		share.setType("audio/*");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(audioExternalUri)));
		share.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.TextShare));
		// Started for a result under SHARE_AUDIO_REQUEST so the player dialog continues when the
		// chooser returns; shareText uses plain startActivity because nothing needs to resume.
		startActivityForResult(Intent.createChooser(share, this.getString(R.string.ShareVia)), SHARE_AUDIO_REQUEST);
	}
	
	public void shareText(String text) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text + " " + this.getString(R.string.TextShare));
		startActivity(Intent.createChooser(share, this.getString(R.string.ShareVia)));
	}
}
