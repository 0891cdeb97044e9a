package com.pridazo.pointfree;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressLint("NewApi")
public class EditPointActivity extends FragmentActivity {

	// requests activity to create content
	final static int MOVE_POINT_SCREEN = 1;
	/**
	 * Screen values are compared only against screenState, and content and action values against
	 * other inputs. So equal numbers across groups, such as POINT_TEXT and
	 * REMOVE_AUDIO_POINT_SCREEN, do not collide.
	 */
	final static int CONTENT_POINT_SCREEN = 3;
	final static int TEXT_POINT_SCREEN = 4;
	final static int EDIT_TEXT_POINT_SCREEN = 6;
	final static int AUDIO_POINT_SCREEN = 5;
	final static int EDIT_AUDIO_POINT_SCREEN = 7;
	final static int UPDATE_TEXT_POINT_SCREEN = 10;
	final static int REMOVE_TEXT_POINT_SCREEN = 8;
	final static int REMOVE_AUDIO_POINT_SCREEN = 9;
	/**
	 * 0 is also the initial value of screenState. A fresh activity therefore opens on the create
	 * screen.
	 */
	final static int CREATE_POINT_SCREEN = 0;
	final static int REMOVE_POINT_SCREEN = 2;
	// types of point content
	final static int POINT_TEXT = 9;
	final static int POINT_AUDIO = 10;
	/**
	 * Shares its value with POINT_AUDIO.
	 */
	final static int AUDIO_KITKAT_INTENT_CALLED = 10;
	// actions for panel events
	final static int SHOW_PANEL = 1;
	final static int HIDE_PANEL = 2;
	// actions for state events
	final static int CREATE_POINT = 3;
	final static int REMOVE_POINT = 4;
	final static int ACCEPT_POINT = 5;
	final static int TEXT_POINT = 6;
	final static int SAVE_TEXT_POINT = 7;
	final static int SAVE_AUDIO_POINT = 8;
	final static int REMOVE_TEXT_POINT = 11;
	final static int REMOVE_AUDIO_POINT = 12;
	final static int UPDATE_TEXT = 13;
	final static int RETURN = 14;
	final static int LOAD_STATE = 15;
	final static int TOUCH_POINT_TEXT = 16;
	final static int TOUCH_POINT_AUDIO = 17;
	final static int HANDLING_POINT = 18;
	final static int ACCEPT_REPOSITION_POINT = 19;
	final static int HIDE_STATE = 20;
	// activity parameters
	final static String ACTION = "action";
	final static String ID_PROJECT = "id_project";
	final static String IMAGE = "image";
	final static String MATRIX_VALUE = "matrix_value";
	final static String CURRENT_SCALE = "current_scale";
	final static String ORIG_W = "orig_w";
	final static String ORIG_H = "orig_h";
	final static String VIEW_W = "view_w";
	final static String VIEW_H = "view_h";
	final static String BLOCKED_VIEW = "blocked_view";
	final static String ACTION_CIRCLE = "action_circle";
	final static String ID_CIRCLE = "id_circle";
	final static String HANDLING_CIRCLE_SCALE = "handling_circle_scale";
	final static String SCREEN_STATE = "screen_state";
	final static String X = "x";
	final static String Y = "y";
	final static String FIXED_RADIUS = "fixed_radius";
	final static String SCREEN_SCALE = "screen_scale";
	final static String SCALE_FACTOR = "scale_factor";
	final static String BORN_SCREEN_SCALE = "born_screen_scale";
	final static String ORIGIN_DISTANCE_X = "origin_distance_x";
	final static String ORIGIN_DISTANCE_Y = "origin_distance_y";
	// actions to be performed in activity
	final static byte EDITION = 1;
	final static byte CREATION = 2;

	private Handler getTouchEvent;

    protected ProgressDialog mProgress;

	private int parentActivity;
	// relationate with state of the screen, assigning values of constants describe above
	private int screenState = CREATE_POINT_SCREEN;
	// action to be called actions to be performed, either EDITION or CREATION
	private byte actionEdit;
	// fields that describe project and view for ActionBar Back
	protected Project project;
	protected Image image;

	protected float[] matrixValues;
	protected Matrix matrix;
	protected float currentScreenScale;
	protected float origWidth, origHeight;
	// blockedView prevents point repositioning when view hides information
	protected boolean blockedView;
	// stores data for recreate circle after orientation change
	private byte typeActionCircleHandling;
	private int idHandlingCircle;
	private float x;
	private float y;
	private float fixedRadius;
	private float screenScale;
	private float scaleFactor;
	private float bornScreenScale;
	private float originDistanceX;
	private float originDistanceY;
	protected float handlingCircleScale;	
    // these fields allow view to update content of the screen state after user do rotation
	protected Circle handlingCircle;
	protected float posX;
	protected float posY;
	protected boolean handling;
	private List<Circle> circleList;
	protected int viewWidth;
	protected int viewHeight;
	protected Circle editCircle;
	protected Text text;
	protected Audio audio;
	// variable for show select circle
	private boolean createView;
	// defines if user is touching display
	private boolean inHide;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_point);
		
		getTouchEvent = new Handler();

		// if savedInstance isn't null is instance after orientation change
		if (savedInstanceState != null) {
			// recreate project and aplication view after change orientation
			int id = savedInstanceState.getInt(ID_PROJECT);
			// Keys absent from the bundle read back as 0 or false. For example, ID_PROJECT is
			// saved only when a project existed.
			actionEdit = savedInstanceState.getByte(ACTION);
			matrixValues = savedInstanceState.getFloatArray(MATRIX_VALUE);
			currentScreenScale = savedInstanceState.getFloat(CURRENT_SCALE);
			origWidth = savedInstanceState.getFloat(ORIG_W);
			origHeight = savedInstanceState.getFloat(ORIG_H);
			viewWidth = savedInstanceState.getInt(VIEW_W);
			viewHeight = savedInstanceState.getInt(VIEW_H);
			blockedView = savedInstanceState.getBoolean(BLOCKED_VIEW);
			typeActionCircleHandling = savedInstanceState.getByte(ACTION_CIRCLE);
			idHandlingCircle = savedInstanceState.getInt(ID_CIRCLE);
			handlingCircleScale = savedInstanceState.getFloat(HANDLING_CIRCLE_SCALE);
			screenState = savedInstanceState.getInt(SCREEN_STATE);
			x = savedInstanceState.getFloat(X);
			y = savedInstanceState.getFloat(Y);
			fixedRadius = savedInstanceState.getFloat(FIXED_RADIUS);
			screenScale = savedInstanceState.getFloat(SCREEN_SCALE);
			scaleFactor = savedInstanceState.getFloat(SCALE_FACTOR);
			bornScreenScale = savedInstanceState.getFloat(BORN_SCREEN_SCALE);
			originDistanceX = savedInstanceState.getFloat(ORIGIN_DISTANCE_X);
			originDistanceY = savedInstanceState.getFloat(ORIGIN_DISTANCE_Y);
			parentActivity = savedInstanceState.getInt("parent_activity");
			createView = true;
			// recreate instances
			new LoaderProjectTask().execute(id, null, null);

		} else {
			// removes last preferences
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.clear();
			editor.commit();
			// receives intent parameters
			Intent intent = getIntent();
			if (intent != null) {
				//loads extras from intent
				Bundle params = intent.getExtras();
				if (params != null) {
					//return to YourProjects or WindowEditProject, depend of parent activity
					if (params.get("parent_activity") != null) {
						parentActivity = params.getInt("parent_activity");
					} else parentActivity = 4;
					
					//Edits project
					if (params.get("POSITION") != null) {
						// parameter of indicates project position in list
						int id = (Integer) params.get("POSITION");
						actionEdit = EDITION;
						new LoaderProjectTask().execute(id, null, null);
						// A result of RESULT_OK is set only when editing an existing project.
						setResult(RESULT_OK);
					// creates project
					} else if (params.get("FILE_PATH") != null) {
						// parameter of image file path
						String imageProject = (String) params.get("FILE_PATH");
						actionEdit = CREATION;
						new CreateProjectTask().execute(imageProject, null,
								null);
					}
				}
			}
		}

		// creates initial state of screen
		screenEvents(SHOW_PANEL);
		screenEvents(LOAD_STATE);

		//creates action bar for activity
		createActionBar();
	}
	
	/* this void is called by CirclesView for stop circle creation or handling and blocks it to
	 * prevent problem on back pressed
	 */
	public void cleanData(CirclesView c) {
		// A handled circle whose type is 0 is deleted on cleanup. Circles of other types are kept,
		// and in both cases the handling action is reset.
		Circle handlingCircle = c.getHandlingCircle();       
        if (handlingCircle != null)
        	if (handlingCircle.getType() == Point.NONE)
    			removePoint();
        typeActionCircleHandling = CirclesView.NONE_ACTION;
        blockedView = false;
	}

	/**
	 * save instances on orientation change
	 */
	@SuppressWarnings("static-access")
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// gets circleView where circles are handled
		CirclesView c = (CirclesView) findViewById(R.id.circle_select);
		
		if (c != null) {
			// save data
			matrix = c.getMatrix();
			// Matrix values are always copied into a fresh 9-element array. The same layout is fed
			// back through setPrevMatrix.
			matrixValues = new float[9];
			matrix.getValues(matrixValues);
			currentScreenScale = c.getCurrentScreenScale();
			origWidth = c.getOrigWidth();
			origHeight = c.getOrigHeight();
			typeActionCircleHandling = c.getTypeActionCircleHandling();
			idHandlingCircle = c.getIdHandlingCircle();
			if (typeActionCircleHandling != c.NONE_ACTION) {
				if (c.getHandlingCircle() != null) {
					// refresh data to update content of screen
					c.assignHandlingShapeFields();
					// store circle ID to recreate circle on orientation change
					idHandlingCircle = c.getHandlingCircle().getId();
					// store Geometric Shape information in instance state
					// of screen
					x = c.getHandlingCircle().getShape().getX();
					y = c.getHandlingCircle().getShape().getY();
					fixedRadius = c.getHandlingCircle().getShape().getFixedRadius();
					screenScale = c.getHandlingCircle().getShape().getScreenScale();
					scaleFactor = c.getHandlingCircle().getShape().getScaleFactor();
					bornScreenScale = c.getHandlingCircle().getShape().getBornScreenScale();
					originDistanceX = c.getHandlingCircle().getShape().getOriginDistanceX();
					originDistanceY = c.getHandlingCircle().getShape().getOriginDistanceY();
				}
			} else idHandlingCircle = 0;
		}
		// stores screen parameters, instances of project and view on instance
		// state of screen
		if (project != null)
			savedInstanceState.putInt(ID_PROJECT, project.getId());
		savedInstanceState.putInt("parent_activity", parentActivity);
		savedInstanceState.putByte(ACTION, actionEdit);
		savedInstanceState.putFloatArray(MATRIX_VALUE, matrixValues);
		savedInstanceState.putFloat(CURRENT_SCALE, currentScreenScale);
		savedInstanceState.putFloat(ORIG_W, origWidth);
		savedInstanceState.putFloat(ORIG_H, origHeight);
		savedInstanceState.putInt(VIEW_W, viewWidth);
		savedInstanceState.putInt(VIEW_H, viewHeight);
		savedInstanceState.putBoolean(BLOCKED_VIEW, blockedView);
		savedInstanceState.putByte(ACTION_CIRCLE, typeActionCircleHandling);
		savedInstanceState.putInt(ID_CIRCLE, idHandlingCircle);
		savedInstanceState.putFloat(HANDLING_CIRCLE_SCALE,
				handlingCircleScale);
		savedInstanceState.putInt(SCREEN_STATE, screenState);

		// Raw circle geometry is stored only while a circle is being handled and has id 0. The
		// same condition at restore time decides whether reCreateCircle rebuilds it, so both
		// checks must stay identical.
		if (typeActionCircleHandling == CirclesView.HANDLING
				&& idHandlingCircle == 0) {
			savedInstanceState.putFloat(X, x);
			savedInstanceState.putFloat(Y, y);
			savedInstanceState.putFloat(FIXED_RADIUS, fixedRadius);
			savedInstanceState.putFloat(SCREEN_SCALE, screenScale);
			savedInstanceState.putFloat(SCALE_FACTOR, scaleFactor);
			savedInstanceState.putFloat(BORN_SCREEN_SCALE, bornScreenScale);
			savedInstanceState.putFloat(ORIGIN_DISTANCE_X, originDistanceX);
			savedInstanceState.putFloat(ORIGIN_DISTANCE_Y, originDistanceY);
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();

		CirclesView c = (CirclesView) findViewById(R.id.circle_select);
		if (c != null) {
			createView = true;
			c.pause();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Schedules the delayed show when the panel was hidden before the pause.
		touchUp();
		// loads activity
		screenEvents(LOAD_STATE);
		CirclesView c = (CirclesView) findViewById(R.id.circle_select);
		if (c != null) {
			// matrix is set only by onPause or onSaveInstanceState. Its presence means there is
			// captured view state to push back into the circle view.
			if (matrix != null) {
				// refresh circle handling to CirclesView
				c.setHandlingCircle(handlingCircle);
				// refresh matrix and others parameters of screen
				c.setMatrix(matrix);
				c.setHandlingCircleScale(handlingCircleScale);
				// set refreshed parameters in CirclesView to continue handling
				// circles properly
				// after do rotation
				c.setPosX(posX);
	            c.setPosY(posY);
				c.setHandling(handling);
				c.setCircleList(circleList);
				c.setViewWidth(viewWidth);
				c.setViewHeight(viewHeight);
				c.setOrigWidth(origWidth);
				c.setOrigHeight(origHeight);
				c.setCurrentScreenScale(currentScreenScale);
				c.setTypeActionCircleHandling(typeActionCircleHandling);
				// controlls code execution to not run twice in CirclesView
				// class
				c.setCreateView(createView);
			}
		}
	}
	
	@Override
    protected void onRestart() {
		super.onRestart();
		
		// Resetting the content view discards the previous view tree, so the circle view layout is
		// added back when the fresh layout lacks it.
		setContentView(R.layout.activity_edit_point);
		LinearLayout circleViewLayout = (LinearLayout) findViewById(R.id.circleViewLayout);
        // check if circleViewLayout exists
        if (circleViewLayout == null) {
        	LinearLayout myLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        	View hiddenInfo = getLayoutInflater().inflate(R.layout.editpoint_circlesview,
                                                          myLayout,
                                                          false);
            myLayout.addView(hiddenInfo);
        }		
    }

	@Override
	public void onPause() {
		super.onPause();

		CirclesView c = (CirclesView) findViewById(R.id.circle_select);
		if (c != null)
			saveContentView(c);
	}

	/**
	 * stores parameters of screen in class variables before activity goes to
	 * onPause
	 * 
	 * @param c
	 */
	private void saveContentView(CirclesView c) {
		handlingCircle = c.getHandlingCircle();
		matrix = c.getMatrix();
		matrixValues = new float[9];
		matrix.getValues(matrixValues);
		handlingCircleScale = c.getHandlingCircleScale();
	    posX = c.getPosX();
	    posY = c.getPosY();
		currentScreenScale = c.getCurrentScreenScale();
		handling = c.isHandling();
		circleList = c.getCircleList();
		viewWidth = c.getViewWidth();
		viewHeight = c.getViewHeight();
		origWidth = c.getOrigWidth();
		origHeight = c.getOrigHeight();
		typeActionCircleHandling = c.getTypeActionCircleHandling();
	}

	public boolean isBlockedView() {
		return blockedView;
	}

	public void setBlockedView(boolean blockedView) {
		this.blockedView = blockedView;
	}

	/**
	 * @return project instance of edited project
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * @return image instance of image of the edited project
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * @return Returns the Uri path of image file on the project
	 */
	public String imageProjectFile() {
		return image.getUri();
	}

	/**
	 * executes a delay before hide call to screenEvents method, this way avoid
	 * hide flickering from screenEven during a touch display events like
	 * CirclesView methods onTouchDown and onTouchUp
	 */
	Runnable delayShow = new Runnable() {

		@Override
		public void run() {
				// Runs 500 ms after a touch-down on a hidden panel. A move in that interval sets
				// inHide again and this show is skipped.
				if (!inHide) {
					 getTouchEvent.removeCallbacks(waitTouch);
					 // user started a touch display event, so show screen after a delay
					 screenEvents(SHOW_PANEL);
				}
		}
	};
	/**
	 * executes a delay while user touches display after a CirclesView
	 * onTouchDown calls this method to delay show screen user is still touching
	 * display
	 */
	Runnable waitTouch = new Runnable() {

		@Override
		public void run() {
			// Shows the panel only if it is still hidden when the 3 s delay ends.
			if (inHide) {
				// screen is still hidden, so show screen
				screenEvents(SHOW_PANEL);
				inHide = false;
			}
		}
	};
	/**
	 * call screenEvent method to hide screen on "touch display events"
	 * defines boolean var as true
	 */
	public void touchMove() {
		// A move while the panel is visible hides it and cancels both pending shows. A move while
		// it is already hidden does nothing.
		if (!inHide) {
			inHide = true;
			// stop delayShow runnable that shows screen
			getTouchEvent.removeCallbacks(delayShow);
			// stop waitTouch runnable that shows screen
			getTouchEvent.removeCallbacks(waitTouch);
			screenEvents(HIDE_PANEL);
		}
	}
	/**
	 * defines  if user started a touch display event
	 */
	public void touchDown() {
		// touchDown toggles the panel. When it is hidden, the panel is shown only after 500 ms, so
		// a move in between can cancel the show. When it is visible, the panel is hidden at once.
		if (inHide) {
			// screen is hidden, so show it after 500 miliseconds
			inHide = false;
			// handles touch display event with delay
			getTouchEvent.postDelayed(delayShow, 500L);
		} else {
			// so hide screen
			screenEvents(HIDE_PANEL);
			inHide = true;
		}
	}

    /**
     * get touch event up from CirclesView class
     * wait if theres a touch down again
     */
	public void touchUp() {
		// After lifting the finger with the panel hidden, it reappears after 3 s unless a later
		// move or touch changes inHide first.
		if (inHide) {
			// start waitTouch runnable to show screen after a delay
			getTouchEvent.postDelayed(waitTouch, 3000L);
		}
	}

    /**
     * get touch events for handling circle
     */
	public void circleInHandling() {
		screenEvents(HANDLING_POINT);
		touchMove();
		text = null;
		audio = null;
		blockedView = false;
	}

    /**
     * get touch events for handling circle
     */	
	public void handlingCircle() {
		screenEvents(HANDLING_POINT);

	}
	
    /**
     * get touch events for audio circle
     */		
	public void touchCircleAudio() {
		screenEvents(SHOW_PANEL);
		screenEvents(TOUCH_POINT_AUDIO);
		
	}
    /**
     * get touch events for text circle
     */		
	public void touchCircleText() {
		screenEvents(SHOW_PANEL);
		screenEvents(TOUCH_POINT_TEXT);
	}
	/**
	 * intercepts on back press button
	  */
	@Override
	public void onBackPressed() {
		CirclesView c = (CirclesView) findViewById(R.id.circle_select);

		if (screenState == EDIT_TEXT_POINT_SCREEN || screenState == EDIT_AUDIO_POINT_SCREEN) {
			if (c != null) {
				c.cleanCirclesInUse();
			}
		} else if (screenState == CONTENT_POINT_SCREEN) {
			// Only the edit screens clear the circles in use. On the content screen a handling
			// circle is restored instead. In every case RETURN then goes to the current state's
			// own transition.
			c.setHandlingCircleIfNull();
		}
		blockedView = false;
		screenEvents(RETURN);
	}

	/**
	 * this method is called when a user interaction with some of the screens of
	 * app occurs, passing the activity from the current screen to the next
	 * screen.
	 * 
	 * @param action
	 *            , this value define a screenState to be pased to next screen
	 */
	public void screenEvents(int action) {
		// SHOW_PANEL and HIDE_PANEL are handled here and then still reach the state switch below.
		// No state has a case for them, so they only toggle the panel and action bar.
		if (action == SHOW_PANEL) {
			//get the show animation
			Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.editpoint_panel_push_up);      
			//pass the given animation to the layout its gonna handle the animation for you.
			findViewById(R.id.include_editpoint_panel).setAnimation(anim);
			//show screen
			findViewById(R.id.include_editpoint_panel).setVisibility(View.VISIBLE);
			// show action bar
			if(!(screenState == MOVE_POINT_SCREEN))
				getActionBar().show();
		} else if (action == HIDE_PANEL) {
			//get the hide animation
			Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.editpoint_panel_push_down);         
			//pass the given animation to the layout its gonna handle the animation for you.
			findViewById(R.id.include_editpoint_panel).setAnimation(anim);
			//hide screen
			findViewById(R.id.include_editpoint_panel).setVisibility(View.GONE);
			
			getActionBar().hide();
		}

		// Every transition follows the same order: HIDE_STATE under the current state, then assign
		// screenState, then LOAD_STATE under the new state. Swapping the first two steps would
		// leave the old include visible.
		switch (screenState) {
		case CREATE_POINT_SCREEN:
			switch (action) {
			case CREATE_POINT:
				// goes to MOVE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = MOVE_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			// asks to exit edition
			case RETURN:
				exitEditProject();
				break;
			// actbar.show and loads include editpoint_state_create on screen
			case LOAD_STATE:
				findViewById(R.id.include_editpoint_state_create).setVisibility(
						View.VISIBLE);
				getActionBar().show();
				break;
			case TOUCH_POINT_TEXT:
				// goes to EDIT_TEXT_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = EDIT_TEXT_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case TOUCH_POINT_AUDIO:
				// goes to EDIT_AUDIO_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = EDIT_AUDIO_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case HANDLING_POINT:
				// goes to MOVE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = MOVE_POINT_SCREEN;
				screenEvents(LOAD_STATE);				
				break;
			case HIDE_STATE:
				// hide include editpoint_state_create
				findViewById(R.id.include_editpoint_state_create).setVisibility(
						View.GONE);
				break;
			}
			break;
		case MOVE_POINT_SCREEN:
			switch (action) {
			case REMOVE_POINT:
				// goes to CREATE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = CREATE_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case ACCEPT_POINT:
				// goes to CONTENT_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = CONTENT_POINT_SCREEN;
				screenEvents(LOAD_STATE);	
				break;
			case ACCEPT_REPOSITION_POINT:
				// goes to CREATE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = CREATE_POINT_SCREEN;
				screenEvents(LOAD_STATE);	
				break;
			case LOAD_STATE:
				// show include editpoint_state_move
				getActionBar().hide();
				findViewById(R.id.include_editpoint_state_move).setVisibility(
						View.VISIBLE);
				break;
			case TOUCH_POINT_TEXT:
				// goes to EDIT_TEXT_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = EDIT_TEXT_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case TOUCH_POINT_AUDIO:
				// goes to EDIT_AUDIO_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = EDIT_AUDIO_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case HIDE_STATE:
				// hide include editpoint_state_move
				findViewById(R.id.include_editpoint_state_move).setVisibility(
						View.GONE);
				break;
			}
			break;
		case CONTENT_POINT_SCREEN:
			switch (action) {
			case RETURN:
				// goes to MOVE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = MOVE_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case SAVE_AUDIO_POINT:
				// goes to CREATE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = CREATE_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case SAVE_TEXT_POINT:
				// goes to CREATE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = CREATE_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case LOAD_STATE:
				// show include editpoint_state_content
				getActionBar().hide();
				findViewById(R.id.include_editpoint_state_content)
						.setVisibility(View.VISIBLE);
				break;
			case HIDE_STATE:
				// hide include editpoint_state_content
				findViewById(R.id.include_editpoint_state_content)
						.setVisibility(View.GONE);
				break;
			case HANDLING_POINT:
				// goes to MOVE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = MOVE_POINT_SCREEN;
				screenEvents(LOAD_STATE);				
				break;				
			}
			break;
		case EDIT_TEXT_POINT_SCREEN:
			switch (action) {
			case REMOVE_TEXT_POINT:
				// goes to CONTENT_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = CONTENT_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case UPDATE_TEXT:
				// goes to CREATE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = CREATE_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case RETURN:
				// goes to CREATE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = CREATE_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case LOAD_STATE:
				// show include editpoint_state_text
				getActionBar().hide();
				findViewById(R.id.include_editpoint_state_text).setVisibility(
						View.VISIBLE);
				break;
			case HANDLING_POINT:
                // goes to MOVE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = MOVE_POINT_SCREEN;
				screenEvents(LOAD_STATE);			
				break;				
			case HIDE_STATE:
				// hide include editpoint_state_text
				findViewById(R.id.include_editpoint_state_text).setVisibility(
						View.GONE);
				break;
			}
			break;
		case EDIT_AUDIO_POINT_SCREEN:
			switch (action) {
			case REMOVE_AUDIO_POINT:
				// goes to CONTENT_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = CONTENT_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case RETURN:
				// goes to CREATE_POINT_SCREEN
				screenEvents(HIDE_STATE);
				screenState = CREATE_POINT_SCREEN;
				screenEvents(LOAD_STATE);
				break;
			case LOAD_STATE:
				// show include editpoint_state_audio
				getActionBar().hide();
				findViewById(R.id.include_editpoint_state_audio).setVisibility(
						View.VISIBLE);
				break;
			case HANDLING_POINT:
                // goes to MOVE_POINT_SCREEN				
				screenEvents(HIDE_STATE);
				screenState = MOVE_POINT_SCREEN;
				screenEvents(LOAD_STATE);			
				break;				
			case HIDE_STATE:
				// hide include editpoint_state_audio
				findViewById(R.id.include_editpoint_state_audio).setVisibility(
						View.GONE);
				break;
			}
			break;
		}
	}

	/**
	 * creates ActionBar with a custom view; clicking it names the created
	 * project or exits the edition.
	 * */
	public void createActionBar() {
		View custom = LayoutInflater.from(this).inflate(R.layout.actionbar_edit,
				null);
		// make this inflated view ActionBar custom viewer
		getActionBar().setCustomView(custom);
		// make ActionBar custom viewer show
		getActionBar().setDisplayShowCustomEnabled(true);
		// handles clicks on the done layout of custom ActionBar
		LinearLayout layoutDone = (LinearLayout) custom
				.findViewById(R.id.layout_actionbar_edit);
		layoutDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When creating, the done button asks for name and author first, and the save and
				// exit happen in nameProject. When editing, it exits directly.
				if (actionEdit == CREATION) {
					NameProjectDialogFragment textDialogFragment = new NameProjectDialogFragment();
					textDialogFragment.setName(project.getNameString());
					textDialogFragment.setAuthor(project.getAuthorString());
					textDialogFragment.show(getSupportFragmentManager(), "upText");
				}else{
					exitActivity();
				}
			}
		});
	}

	/**
	 * receives call to generate point on edit screen
	 */
	public void onClickCreatePoint(View view) {
		screenEvents(CREATE_POINT);
		// creates a new circle on view
		CirclesView c = (CirclesView) findViewById(R.id.circle_select);
		if (c != null) {
			c.newCircle();
		}
	}


	/**
	 * For the use of include editpoint_state_create checks which point of view
	 * is handling and if this point has content calls a
	 * ConfirmDeletePointDialogFragment to confirm action, otherwise deletes
	 * point
	 * 
	 * @param view
	 *            with ID_POINT
	 */
	public void onClickDeletePoint(View view) {
		CirclesView c = (CirclesView) findViewById(R.id.circle_select);
		// A circle of type 0 is removed without asking. Any other type, or a missing circle view,
		// goes through the confirmation dialog.
		if (c != null && c.getHandlingCircle().getType() == Point.NONE) {
			doRemovePoint();
		} else {
			// creates instance of dialog
			ConfirmDeletePointDialogFragment frag = new ConfirmDeletePointDialogFragment();
			// message
			Bundle args = new Bundle();
			args.putInt("message", R.string.alert_dialog_message_delete_point);
			frag.setArguments(args);
			// exhibition of dialog
			frag.show(getSupportFragmentManager(), "dialog");
		}
	}

    /**
     * Remove Point
     */	
	private void removePoint() {
		// this call removes point from data base	
		new Thread(){
			@Override
	        public void run() {
				// The view and its handling circle are read when the thread runs, not when
				// removePoint is called. The deletion uses that circle's id and type, which
				// tells PointDB the content to delete with it.
				CirclesView c = (CirclesView) findViewById(R.id.circle_select);
				if (c != null) {
					Point point = new Point(c.getHandlingCircle().getId());
					point.setType(c.getHandlingCircle().getType());
					PointDB.getInstance(EditPointActivity.this).delete(
		        			EditPointActivity.this, point);
					c.discardCircle();	
				}
			}	
		}.start();
	}

	/**
	 * For the use of include editpoint_state_create checks if theres a
	 * handlingCircle(not null) checks if this Circle is not colliding, case yes,
	 * verifies if this Circle belongs to a point saving its new position otherwise
	 * goes to the content screen
	 * 
	 * @param view
	 *            with ID_POINT
	 */
	public void onClickConfirmPoint(View view) {

		CirclesView c = (CirclesView) findViewById(R.id.circle_select);
		if (c != null) {
			if (c.getHandlingCircle() != null) {

				// A colliding circle only produces a toast and leaves the screen unchanged.
				if (!c.isHandlingColliding()) {
				
				// Circle not having kind of point in it
				if (Circle.isNew(c.getHandlingCircle())) {

					screenEvents(ACCEPT_POINT);
					blockedView = true;

				} else {
					
					if(c.getHandlingCircle().hasType()) {
					c.saveCircle();
					Circle.circleToPoint(c.getHandlingCircle(), c, this);
					screenEvents(ACCEPT_REPOSITION_POINT);
					}else{
						screenEvents(ACCEPT_POINT);	
						blockedView = true;
					}

				}
				
				
				} else {
					Toast.makeText(this, getString(R.string.toast_colliding),Toast.LENGTH_SHORT).show();		
				}

			}
		}
	}

    /**
     * Edit Point Audio
     */		
	public void editPointAudio(final int idPoint) {
		// The panel switches to the audio screen at once, while audio is filled in by the
		// background load. Until that finishes, audio keeps its previous value.
		touchCircleAudio();
		new Thread() {
			@Override
			public void run() {
				audio = AudioDB.getInstance(EditPointActivity.this)
						.getAudioPoint(idPoint);
			};
		}.start();
	}

    /**
     * Edit Point Text
     */		
	public void editPointText(final int idPoint) {
		// Same pattern as audio: text is loaded on a background thread after the screen change.
		touchCircleText();
		new Thread() {
			@Override
			public void run() {
				text = TextDB.getInstance(EditPointActivity.this).getTextPoint(
						idPoint);
			};
		}.start();
	}

	/*
	 * receives the audio chosen by the user on the device
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the one used in getAudioFromCell. A cancelled pick reopens the
		// audio input list instead of leaving the screen.
		if (requestCode == 1) {
			switch (resultCode) {
			// the response from activity to call GetAudioFromCell intent
			case RESULT_OK: {
				// save audio to its point
				saveAudio(GeneralUseActivity.getPath(this, data.getData()));
			}
				break;
			// user cancelled the audio selection
			case RESULT_CANCELED: {
				// call again the list to get or record audio
				callListInputAudio();
			}
			}
		}
	}

	/** shows the list of audio input options */
	public void onClickInputAudio(View view) {
		callListInputAudio();
	}
	/** shows the list of audio input options */
	private void callListInputAudio() {
		ListInputAudioDialog listInputDialogFragment = new ListInputAudioDialog();
		listInputDialogFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * plays audio content of a point
	 */
	public void onClickPlayAudio(View view) {
		screenEvents(HIDE_PANEL);
		MediaPlayerPointDialog mediaPlayerDialogFragment = MediaPlayerPointDialog.getInstance(1);
		mediaPlayerDialogFragment.setAudioFile(audio.getUri());
		mediaPlayerDialogFragment.show(getSupportFragmentManager(), "dialog");
	}

	/* edits the text on a point */
	public void onClickEditText(View view) {
		// start dialog for user update text
		UpdateTextPointDialogFragment updateTextPointDialogFragment = new UpdateTextPointDialogFragment();
		updateTextPointDialogFragment.setText(text.getContent());
		updateTextPointDialogFragment.show(getSupportFragmentManager(), "dialog");
	}

	/** starts InputTextPointDialogFragment on dialog */
	public void onClickInputText(View view) {
		// starts fragment that receives text input from user
		InputTextPointDialogFragment inputTextPointDialogFragment = new InputTextPointDialogFragment();
		inputTextPointDialogFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * asks to remove the audio of a point
	 */
	public void onClickRemoveAudio(View view) {
		// creates instance of dialog
		ConfirmRemoveAudioPointDialogFragment frag = new ConfirmRemoveAudioPointDialogFragment();
        // message
		Bundle args = new Bundle();
		args.putInt("message", R.string.alert_dialog_message_remove_audio_point);
		frag.setArguments(args);
		// exhibition of dialog
		frag.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * asks to remove the text of a point
	 */
	public void onClickRemoveText(View view) {
		// creates instance of dialog
		ConfirmRemoveTextPointDialogFragment frag = new ConfirmRemoveTextPointDialogFragment();
        // message
		Bundle args = new Bundle();
		args.putInt("message", R.string.alert_dialog_message_remove_text_point);
		frag.setArguments(args);
		// exhibition of dialog
		frag.show(getSupportFragmentManager(), "dialog");
	}




	/** Called when user presses BACK on include editpoint_state_create */
	public void exitEditProject() {
		// if edition
		if (actionEdit == EDITION) {
			// creates instance of dialog
			ConfirmExitEditionDialogFragment frag = new ConfirmExitEditionDialogFragment();
			// message
			Bundle args = new Bundle();
			args.putInt("message", R.string.alert_dialog_message_exit_edition);
			frag.setArguments(args);
			// exhibition of dialog
			frag.show(getSupportFragmentManager(), "dialog");
			// if creation
		} else if (actionEdit == CREATION) {
			// creates instance of dialog
			ConfirmExitCreationDialogFragment frag = new ConfirmExitCreationDialogFragment();
			// message
			Bundle args = new Bundle();
			args.putInt("title", R.string.alert_dialog_title_exit_creation);
			args.putInt("message", R.string.alert_dialog_message_exit_creation);
			frag.setArguments(args);
			// exhibition of dialog
			frag.show(getSupportFragmentManager(), "dialog");
		}
	}
	/**
	 * locks orientation and starts RecordAudioDialog
	 */
	public void recordAudio() {
		// The orientation lock taken here is released in audioRecorded or cancelRecord.
		GeneralUseActivity.lockedOrientation(this);
		// create instance of DialogFragment
		RecordAudioDialog recordDialogFragment = new RecordAudioDialog();
		// exhibition of dialog
		recordDialogFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * creates an intent to call user's cell activity to get an audio document
	 * on the device.
	 */
	public void getAudioFromCell() {
		Intent intent_upload = new Intent();
		intent_upload.setType("audio/*");
		intent_upload.setAction(Intent.ACTION_GET_CONTENT);
		// The result comes back in onActivityResult under request code 1.
		startActivityForResult(intent_upload, 1);

	}

	/**
	 * called when naming the project is cancelled
	 */
	public void cancelNameProject() {
		// asks again to exit edition
		exitEditProject();
	}

	/**
	 * performs exit edition
	 */
	public void doExitEdition() {
		exitActivity();
	}

	/** pass onDialog not edition */
	public void doNotExitEdition() {
	}

	/**
	 * asks project name and author before saving and exiting creation
	 */
	public void doSaveAndExitCreation() {
		NameProjectDialogFragment textDialogFragment = new NameProjectDialogFragment();
		textDialogFragment.setName(project.getNameString());
		textDialogFragment.setAuthor(project.getAuthorString());
		textDialogFragment.show(getSupportFragmentManager(), "upText");
	}

	/**
	 * performs exit creation by discarding created project on the database
	 */
	public void doExitCreation() {
        // this call removes project from data base
		
		new Thread(){
			@Override
	        public void run() {
		// The project is deleted on a background thread while the activity finishes right away, so
		// the deletion can complete after the screen has closed.
		ProjectDB.getInstance(EditPointActivity.this).delete(
				EditPointActivity.this,
				project);
			}
		}.start();
		exitActivity();
	}

	/** removes point from activity, PointFree database */
	public void doRemovePoint() {
		// remove Point from Database and CirclesView
		removePoint();
		screenEvents(REMOVE_POINT);
	}

	/**
	 * removes audio asynchronously, deleting its reference from PointFree
	 * DB.
	 */
	public void doRemoveAudio() {
		// The screen leaves the audio screen before the deletion runs. When audio is already null,
		// the thread does nothing and the circle keeps its handling state.
		screenEvents(REMOVE_AUDIO_POINT);
		new Thread() {
			@Override
			public void run() {
					// case exists audio
						if (audio != null) {
							AudioDB.getInstance(EditPointActivity.this).delete(EditPointActivity.this,
									audio);		
							audio = null;	
							// gets reference to cicleView
							CirclesView c = (CirclesView) findViewById(R.id.circle_select);
							if (c != null) {
								// resets circle handling state
								c.setHandlingCircleToHandling(Point.NONE);
							}
						}
					}			
		}.start();
	}

	/**
	 * its a method executed by pressing "OK" described by
	 * ConfirmRemoveTextPointDialogFragment calls PointFreeDB to remove text
	 * of the point
	 */
	public void doRemoveText() {
		// Same order as audio removal: screen transition first, then deletion and circle reset on
		// a background thread.
		screenEvents(REMOVE_TEXT_POINT);
		new Thread() {
			@Override
			public void run() {
					// case exists text
						if (text != null) {
							TextDB.getInstance(EditPointActivity.this).delete(EditPointActivity.this,
									text);		
							text = null;	
							// gets reference to cicleView
							CirclesView c = (CirclesView) findViewById(R.id.circle_select);
							if (c != null) {
								// resets circle handling state
								c.setHandlingCircleToHandling(Point.NONE);
							}
						}
				
			}
		}.start();
	}

	/**
	 * Its a method executed by pressing "OK" described by
	 * InputTextPointDialogFragment first saves handlingCircle if it is not
	 * an edited circle, then links the text content to the point
	 * 
	 * @param cont
	 */
	public void textPoint(String cont) {
		// The screen transition happens before the circle is saved. The text is linked through the
		// project id, so project must already be loaded.
		screenEvents(SAVE_TEXT_POINT);
		// gets reference to cicleView
		CirclesView c = (CirclesView) findViewById(R.id.circle_select);
		if (c != null) {
			// case not is editCircle
			if (!c.isEditCircle()) {
				// saves circle to rearrange orderList to handling circle get
				// last index
				c.saveCircle();
			}
			Circle.circleToPoint(project.getId(), c.getHandlingCircle(), c, new Text(), cont,
					this);
		}
		// cleans reference in class
		blockedView = false;
		// Clears the state kept for restore, so a later pause does not bring back the circle that
		// was just filled.
		handlingCircle = null;
		editCircle = null;
		handling = false;
	}

	public void updateTextPoint(final String updatedContent) {
		screenEvents(UPDATE_TEXT);
		new Thread() {
			@Override
			public void run() {
				// text is written and cleared on the background thread, while the circle cleanup
				// below runs at once on the caller's thread.
				text.setContent(updatedContent);
				TextDB.getInstance(EditPointActivity.this).edit(text);			
				text = null;
					}
		}.start();

		// cleans reference in class
		blockedView = false;
		// gets reference to cicleView
				CirclesView c = (CirclesView) findViewById(R.id.circle_select);
				if (c != null) {
					c.cleanCirclesInUse();
				}
	}

	/**
	 * callback implementation to NameProjectDialogFragment; saves name and
	 * author of the project and exits
	 */
	public void nameProject(String name, String author) {
		project.setName(name);
		project.setAuthor(author);
		// The name and author are saved on the calling thread before the activity finishes.
		ProjectDB.getInstance(this).edit(project);
		exitActivity();
	}


	/**
	 * saves recorded audio on normal process, otherwise asks to keep the
	 * recorded audio or goes back to the list of audio input
	 */
	public void audioRecorded(String nameAudio, boolean normalProcess) {
		if(normalProcess) saveAudio(nameAudio);
		else{
			// On an interrupted recording with a file, the user is asked whether to keep it. With
			// no file, the input list simply reopens.
			if(nameAudio != null){
				ConfirmRecordAudioPointDialogFragment frag = new ConfirmRecordAudioPointDialogFragment();
		        // message
				Bundle args = new Bundle();
				args.putInt("message", R.string.alert_dialog_exit_record_audio);
				frag.setNameAudio(nameAudio);
				frag.setArguments(args);
				// exhibition of dialog
				frag.show(getSupportFragmentManager(), "dialog");
			}else{
				callListInputAudio();
			}
		}

		// The lock from recordAudio is released on every path, whether or not the recording is
		// kept.
		GeneralUseActivity.resetOrientationActivity(this);
	}
	
	
	/**
	 * saves audio record even user request an exit
	 */
	public void doSaveAudio(String nameAudio) {
		saveAudio(nameAudio);
	}
	
	/**
	 * deletes asynchronously audio record and goes to list audio input
	 */	
	public void doNotSaveAudio(final String nameAudio) {
		new Thread(){
			@Override
			  public void run() {
				// The file is deleted only when a path was given and the file exists. The input
				// list reopens without waiting for the deletion.
				if (nameAudio != null) {
					File f = new File(nameAudio);
					if (f.exists()) {
						f.delete();
					}
				}
			}
		}.start();
		callListInputAudio();
	}
	
	/**
	 * Both branches link the audio and clear the circles in use. Only a circle not yet being
	 * edited is saved first, which moves it to the last index.
	 */
	private void saveAudio(String nameAudio) {	
		screenEvents(SAVE_AUDIO_POINT);
		
		// gets reference to cicleView
		CirclesView c = (CirclesView) findViewById(R.id.circle_select);
		if (c != null) {
			
			if (c.getHandlingCircle() != null) {

				// The circle's type is set to 1 before it is linked to the audio point.
				c.getHandlingCircle().setType(Point.AUDIO);
				
				if (c.isEditCircle()) {
					// case already has point in it so no need to call
					// rearrange
					Circle.circleToPoint(project.getId(), c.getHandlingCircle(),
							new Audio(), nameAudio, this);
					
					c.cleanCirclesInUse();
					Toast.makeText(this, getString(R.string.saved),
							Toast.LENGTH_SHORT).show();			
				} else {
					// saves circle to rearrange orderList to handling circle
					// get last index
					c.saveCircle();
					Circle.circleToPoint(project.getId(), c.getHandlingCircle(),
							new Audio(), nameAudio, this);
					
					c.cleanCirclesInUse();
					Toast.makeText(this, getString(R.string.saved),
							Toast.LENGTH_SHORT).show();
				}
			} 
	
		}
		// cleans reference in class
		handlingCircle = null;
		editCircle = null;
		handling = false;
		blockedView = false;
		typeActionCircleHandling = CirclesView.NONE_ACTION;
	}
	

	public void cancelRecord() {
		// call list audio dialog
		callListInputAudio();
		// reset default orientation behavior
		GeneralUseActivity.resetOrientationActivity(this);
	}
	
	 /** Notify that there are a content on this point */
	private void notifyUpdate() {
		Toast.makeText(this, getString(R.string.updatePoint), Toast.LENGTH_SHORT)
										.show();
	}
	
    /** exits current activity showing warning toast depending on the parent activity */	
    //check the previous activity
	public void exitActivity(){
		// Only parent values 2 and 4 show the update toast. Every value ends with finish.
		switch (parentActivity) {
		case 2:
			// notify user
			notifyUpdate();
			break;
		case 4:
			// notify user
			notifyUpdate();
			break;
		default:
			break;
		}
	    finish();
	}
	
	/**
	 * class that creates a project
	 */
	private class CreateProjectTask extends AsyncTask<String, Void, Void> {

		/**
		 * Orientation stays locked and the progress dialog cannot be cancelled while the project
		 * is built. Both are released in onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			// locks orientation while the project is created
			GeneralUseActivity.lockedOrientation(EditPointActivity.this);

			mProgress = new ProgressDialog(EditPointActivity.this){
				
				 @Override
				    protected void onCreate(Bundle savedInstanceState) {
				        super.onCreate(savedInstanceState);
				        setContentView(R.layout.progress_load_image);
				    }				
			};
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(true);
			mProgress.show();
		}

		@Override
		protected Void doInBackground(String... file) {
			// MONTA PROJETO
			if (file != null) {
				// gets image file to create project
				String imageFile;
				// The image and project are saved to the database on the task's background thread.
				// The main thread reads the resulting fields in onPostExecute.
				Context context = EditPointActivity.this;
				
				imageFile = Image.getNameImageFile(context);
				
		        // The source file is handed to the media scanner with no callback, and the copy
		        // below does not wait for the scan.
		        MediaScannerConnection.scanFile(context, new String[] { file[0] }, null,
		                null);
				// A true return means the oriented copy was already written to imageFile. On false
				// the source is copied unchanged to internal storage, and imageFile takes the path
				// returned by that copy.
				if (!rotateImageFile(file[0],imageFile,context)) {
					// store Image copy to internal storage here
					imageFile = Image.getCopyToInternal(file[0], context);
				} 
				// A picture that cannot be copied makes no project.
				if (imageFile == null) {
					return null;
				}
				// Bounds are read from the final stored file, not the source, so the saved size
				// reflects any rotation. A 90 degree turn of a 4000x3000 photo is stored as 3000
				// wide and 4000 high.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imageFile, options);
				int w = options.outWidth;
				int h = options.outHeight;				

				// creates a image
				image = new Image(0, imageFile, h ,w);
				// saves image on DB
				image.setId((int) ImageDB.getInstance(context).save(image));
				// Ids start at 0 and are replaced by the values the database save returns, cast to
				// int. The project refers to the image by the id assigned just above, so the image
				// must be saved first.
				project = new Project(0, image.getId(), 0, 0,
				context.getString(R.string.project_unknown_name),
				context.getString(R.string.project_unknown_author));
				// saves project on DB
				project.setId((int) ProjectDB.getInstance(context).save(project));
			}
			return null;
		}

        /**
         * rotates Bitmap of file base on exif data and writes it to imageFile
         * 
         * @param file
         * @param imageFile
         * @param context
         * @return true if the image was rotated
         */
        private boolean rotateImageFile(String file, String imageFile, Context context) {
        	
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(file, options);
		    // The decode target is a quarter of each source side, e.g. a 4000x3000 photo asks for
		    // about 1000x750. The sample size is then derived from those bounds before the real
		    // decode.
		    int reqWidth =  (options.outWidth / 4);
		    int reqHeight =  (options.outHeight / 4);
		    
		    options.inSampleSize = ImageLoaderAdapter.calculateInSampleSize(options, reqWidth, reqHeight);
		    
		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		    options.inPurgeable = true;
		    Bitmap b = BitmapFactory.decodeFile(file, options);
		    // Keeps the first decoded bitmap, because b is replaced by the transformed copy below.
		    // That lets both bitmaps be recycled once the file is written.
		    Bitmap temp = b;

            
	        ExifInterface exif = null;
	        try {
	            exif = new ExifInterface(file);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        // Metadata that cannot be read leaves the picture as it is.
	        int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL
	                : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        int rotation = 0;
	        
	        Matrix matrix = new Matrix();
	        switch (orientation) {
			 case ExifInterface.ORIENTATION_UNDEFINED:
				 rotation = 0;
				 break;
			 case ExifInterface.ORIENTATION_NORMAL:
				 rotation = 0;
				 break;
	         case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	        	 // mirror
	        	 matrix.setScale(-1, 1);
	        	 rotation = 180;
	             break;
	         case ExifInterface.ORIENTATION_ROTATE_180:
	        	 rotation = 90;
	        	 matrix.setRotate(180);
	             break;
	         case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	             // rotate 180 degrees and mirror
	        	 rotation = 180;
	        	 matrix.setRotate(180);
	        	 matrix.postScale(-1, 1);
	             break;
	         case ExifInterface.ORIENTATION_TRANSPOSE:
	             // rotate 90 degrees and mirror
	        	 rotation = 90;
	        	 matrix.setRotate(90);
	        	 matrix.postScale(-1, 1);
	             break;
	         case ExifInterface.ORIENTATION_ROTATE_90:
	             // rotate 90 degrees
	        	 rotation = 90; 
	        	 matrix.setRotate(90);
	             break;
	         case ExifInterface.ORIENTATION_TRANSVERSE:
	             // rotate -90 degrees and mirror
	        	 rotation = -90;
	        	 matrix.setRotate(-90);
	        	 matrix.postScale(-1, 1);
	             break;
	         case ExifInterface.ORIENTATION_ROTATE_270:
	             // rotate -90 degrees
	        	 rotation = -90;
	        	 matrix.setRotate(-90);
	             break;
	         default:
	             break;
			}
	        
	        boolean isRotated;
	        // Only whether rotation is nonzero matters here. It decides if a transformed copy is
	        // written. The geometric change itself comes only from matrix. That is why the
	        // horizontal flip sets a nonzero value although it only mirrors.
	        if (rotation != 0)
	        {
	        	isRotated = true;
		        // Builds the oriented bitmap from the full decoded size with filtering on. The
		        // result is then written as JPEG at quality 100 to the internal image path.
		        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
		        try {
		            FileOutputStream fOut = new FileOutputStream(imageFile);
		            // The quality value of 100 applies to the JPEG written to the internal path.
		            b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		            fOut.flush();
		            fOut.close();
		            b.recycle();
		            temp.recycle();
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		            isRotated = false;
		        } catch (IOException e) {
		            e.printStackTrace();
		            isRotated = false;
		        }
	        } else{
	        	isRotated = false;
	        	if (b != null) b.recycle();
	        }
	        
	        return isRotated;
        }
        

		@Override
		protected void onPostExecute(Void result) {
			
            if (mProgress != null) {
                mProgress.dismiss();
            }
            // Without a project, as its picture could not be copied, the editor closes.
            if (project == null) {
                finish();
                return;
            }
            
    		// The circle view is added here only if absent, as in LoaderProjectTask, since the
    		// layout may already hold it.
    		LinearLayout circleViewLayout = (LinearLayout) findViewById(R.id.circleViewLayout);
            // check if circleViewLayout exists
            if (circleViewLayout == null) {
            	LinearLayout myLayout = (LinearLayout) findViewById(R.id.linearLayout2);
            	View hiddenInfo = getLayoutInflater().inflate(R.layout.editpoint_circlesview,
                                                              myLayout,
                                                              false);
                myLayout.addView(hiddenInfo);
            }
			// resets orientation lock
			GeneralUseActivity.resetOrientationActivity(EditPointActivity.this);

			//find actionbar to put name
			TextView titleActionBar = (TextView) getActionBar().getCustomView().findViewById(R.id.text_tittle_edit);
			// The title shows the placeholder name given to the new project until nameProject
			// replaces it.
			titleActionBar.setText(project.getNameString());
            
		}
	}	
		
	/**
	 * class that loads a project and its viewer
	 */
	private class LoaderProjectTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected void onPreExecute() {		
		}

		/**
		 * A project that is already set is kept, so a restore that already has one does not reload
		 * it. The image is looked up by the project's image id.
		 */
		@Override
		protected Void doInBackground(Integer... id) {

			Context context = EditPointActivity.this;
			// gets project
			if (id != null)
				if (project == null) {
					project = ProjectDB.getInstance(context).getProject(id[0]);
					image = ImageDB.getInstance(context).getImage(project.getIdImage());
				}
			return null;
		}

		@SuppressWarnings("unused")
		@Override
		protected void onPostExecute(Void result) {
			
			LinearLayout circleViewLayout = (LinearLayout) findViewById(R.id.circleViewLayout);
            LinearLayout myLayout = (LinearLayout) findViewById(R.id.linearLayout2);			
            // check if circleViewLayout exists
            if (circleViewLayout == null) {
            	// The circle view layout is added only when it is not already present. This keeps
            	// onRestart and this task from each inserting a second copy.
            	View hiddenInfo = getLayoutInflater().inflate(R.layout.editpoint_circlesview,
                                                              myLayout,
                                                              false);
                myLayout.addView(hiddenInfo);
            }			

			// starts screen
			CirclesView c = (CirclesView) findViewById(R.id.circle_select);
			// The circle view exists only after the layout above has been inflated into
			// linearLayout2. Without it nothing is restored and no title is set.
			if (c != null) {
				createView = true;
				c.setCreateView(createView);
				
				// check if orientation changed
				if (currentScreenScale != 0) {
					c.setCurrentScreenScale(currentScreenScale);
					c.setPrevMatrix(matrixValues);
					c.setPrevMatchViewHeight(origHeight);
					c.setPrevMatchViewWidth(origWidth);
					c.setPrevViewHeight(viewHeight);
					c.setPrevViewWidth(viewWidth);
					c.setIdHandlingCircle(idHandlingCircle);
					c.setTypeActionCircleHandling(typeActionCircleHandling);
					// Mirrors the condition used when saving. Geometry keys exist in the bundle
					// only in this case, otherwise they would read back as 0.
					if (typeActionCircleHandling == CirclesView.HANDLING
							&& idHandlingCircle == 0) {
						c.reCreateCircle(x, y, fixedRadius,
								screenScale,
								scaleFactor, bornScreenScale,
								originDistanceX,
								originDistanceY);
					}
				}
				
				TextView titleActionBar = null;

				// Each loop spins until the action bar, then its custom view, then the title view
				// can be found, and only then is the project name written into the title.
				while(getActionBar() == null){	
				}
				while(getActionBar().getCustomView() == null){
				}
				while(titleActionBar==null){
					titleActionBar = (TextView) getActionBar().getCustomView().findViewById(R.id.text_tittle_edit);	
				}
		
				titleActionBar.setText(project.getNameString());
			}
		}
	}
}
