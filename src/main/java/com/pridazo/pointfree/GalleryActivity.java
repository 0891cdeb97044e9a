/*
 * Shows the saved projects in a grid, or an empty-state layout when ProjectDB has no project, and
 * lets the user select grid items in a modal action mode to open, edit, rename, share, inspect or
 * delete them. Selection is tracked as grid positions in items. Those positions resolve to
 * projects through the ProjectDB and ImageDB query cursors. The cursors are defined in onCreate
 * and onRestart and dropped in onStop and onDestroy, so every lookup must happen while they exist.
 * Deletion runs from the confirm dialog's positive answer into a background task that removes one
 * project at a time. The UI thread rebuilds the cursors between removals.
 */
package com.pridazo.pointfree;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class GalleryActivity extends FragmentActivity implements FragmentAlertDialog {
	/**
	 * Grid positions (not project ids) currently selected, toggled by grid clicks and check-state
	 * changes and emptied when the action mode finishes. The single-item actions use the project
	 * at items.get(0).
	 */
	public ArrayList<Integer> items = new ArrayList<Integer>();
	Intent intent;
	public static int itemPosition = -1;
	/**
	 * True while the user is in select mode, so grid clicks toggle selection instead of opening a
	 * project. It is saved with the instance state, so a recreated activity restarts the action
	 * mode in loadGridView.
	 */
	private boolean selectItem;
	protected Resources mResources;
	GridView mGrid;
	public ImageLoaderAdapter adapterView;

	/**
	 * One permit shared by all instances. The delete loop must wait for the UI thread to rebuild
	 * the cursors before it resolves the next position.
	 */
	private static Semaphore semaphore = new Semaphore(1);
	protected DeleteProjectsTask deleteProjectsTask;
	/**
	 * Snapshot of items taken in doPositiveClick, because finishing the action mode empties items.
	 */
	private ArrayList<Integer> itemsToDelete;
	static final String ITEMS = "items";
	static final String SELECTED = "selected";
	static final String PREVIOUS_LAYOUT = "previous_layout";
	static final byte GRID_VIEW = 1;
	static final byte IMG_VIEW = 2;
    protected AbsListView.MultiChoiceModeListener absMode;
    Menu menu;

	/**
	 * Holds GRID_VIEW or IMG_VIEW for the layout last shown. onRestart uses it to decide whether
	 * to swap layouts, and onCreateOptionsMenu uses it to decide whether to hide the select item.
	 */
	private byte previous_layout;

	private Intent intentDeleteAudioCacheFiles;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cursors must exist before hasProject and the adapter read from them.
		ProjectDB.getInstance(this).defineQueryCursor();
		ImageDB.getInstance(this).defineQueryCursor();

		setContentView(R.layout.activity_gallery);


		// On recreation the selection and layout are restored, and the cache service is started
		// only on a fresh launch.
		if (savedInstanceState != null) {
			this.items = savedInstanceState.getIntegerArrayList(ITEMS);
			this.selectItem = savedInstanceState.getBoolean(SELECTED);
			previous_layout = savedInstanceState.getByte(PREVIOUS_LAYOUT);
		}
		else {
			intentDeleteAudioCacheFiles = new Intent("SERVICE_DELETE_FILES_CACHE_FREE");
			startService(intentDeleteAudioCacheFiles);
		}

		// With at least one project the grid is shown, otherwise the empty layout.
		if (ProjectDB.getInstance(this).hasProject()){
			loadGridView();
		}else {
			loadImgView();
		}


	    adView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    // Start loading the ad in the background
	    adView.loadAd(adRequest);

	}

	private void loadGridView() {
		previous_layout = GRID_VIEW;

		View view = findViewById(R.id.include_gallery_gridview);
		view.setVisibility(View.VISIBLE);

		mGrid = (GridView)findViewById(R.id.gridview_gallery);
		
		adapterView = new ImageLoaderAdapter(this);
		
		mGrid.setAdapter(adapterView);

		mGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

		absMode = new MultiChoiceModeListener();

		mGrid.setMultiChoiceModeListener(absMode);
	
		// In select mode a click toggles the position in items. Otherwise the project at that
		// position is opened, passing its database id, not the grid position, under "POSITION".
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					if ( selectItem ){
						if ( !items.contains(position) ){
							items.add(position);
						}else {
							items.remove((Integer)position);//Cast to Integer to remove the item, not the index
						}
						mGrid.setItemChecked(position,true);
					}
					else{

						CircleManager.clearCircles();
						Intent intent = new Intent(GalleryActivity.this, VisualizeActivity.class);
						Project project = ProjectDB.getInstance(getBaseContext()).getByPosition(position);
						intent.putExtra("POSITION", project.getId());
						startActivity(intent);
					}
				}
			});

		// Reopens the action mode when the saved state says select mode was active.
		if ( selectItem ){
			startActionMode(absMode);
		}
	}

	private void removeGridView(){
		View view = findViewById(R.id.include_gallery_gridview);
		view.setVisibility(View.GONE);
		// Nulling these lets the grid references be rebuilt by a later loadGridView.
		mGrid = null;
		adapterView = null;
		absMode = null;

	}

	private class DeleteProjectsTask extends AsyncTask<Void, Integer, Void> {

		@Override

		protected Void doInBackground(Void... params) {

			GeneralUseActivity.lockedOrientation(GalleryActivity.this);
			if ( itemsToDelete != null && itemsToDelete.size() > 0 ){

				// Positions are cursor offsets that shift after each delete, so the highest is
				// removed first. For a selection of [1, 3], position 3 goes first and position 1
				// stays valid. Deleting 1 first would move the old position 3 to 2 after the
				// reload, and getByPosition(3) would then hit a different project.
				Collections.sort(itemsToDelete,Collections.reverseOrder());

				for (Integer position : itemsToDelete) {

					try {
						// Released in onProgressUpdate once the cursors are reloaded
						semaphore.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Reads through the cursor rebuilt by the previous onProgressUpdate.
					Project project = ProjectDB.getInstance(getBaseContext()).getByPosition(position);

					ProjectDB.getInstance(getBaseContext()).delete(getBaseContext(), project);

					// Hands control to the UI thread, which reloads the cursors and returns the
					// permit the next iteration waits for.
					publishProgress(position);
				}
			}
			return null;
		}


		@Override
		protected void onProgressUpdate(Integer... positions) {

			// Each cursor is dropped before being redefined, so the next lookup sees the deletion.
			ProjectDB.getInstance(getBaseContext()).deleteQueryCursor();

			ImageDB.getInstance(getBaseContext()).deleteQueryCursor();
			ProjectDB.getInstance(getBaseContext()).defineQueryCursor();
			ImageDB.getInstance(getBaseContext()).defineQueryCursor();
			
			adapterView.notifyDataSetChanged();
			mGrid.invalidateViews();
			
			semaphore.release();
		}


		@Override

		protected void onPostExecute(Void nothing) {

			// If the last project was deleted, the grid is replaced by the empty layout and the
			// select item is hidden.
			itemsToDelete.clear();
			
			
			if ( !ProjectDB.getInstance(GalleryActivity.this).hasProject() ){
				removeGridView();
				loadImgView();
				MenuItem item = menu.findItem(R.id.action_select_item);
				item.setVisible(false);
			}
		}

	}

	public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

		/**
		 * Picks the action-mode menu by checked count: one item gives the single menu, more than
		 * one the multi menu. Zero gives the zero menu only in select mode; otherwise the current
		 * menu is left as is. The title always shows the count.
		 */
		private void inflateMenuBar (ActionMode mode) {
			if ( mGrid.getCheckedItemCount() == 1 ){

				mode.getMenu().clear();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.gallery_selected_one, mode.getMenu());
			}
			else if ( mGrid.getCheckedItemCount() > 1 ){
				mode.getMenu().clear();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.gallery_selected_n, mode.getMenu());
			}
			else if ( selectItem ){
				mode.getMenu().clear();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.gallery_selected_zero, mode.getMenu());

			}

			final int selectCount = mGrid.getCheckedItemCount();
			mode.setTitle(String.valueOf(selectCount));
		}
		
		private void setSpinner (){
			// The count is captured when setSpinner runs. It is rerun on every check change, so
			// the popup compares the current count with the grid size.
			final int selected = mGrid.getCheckedItemCount();
			Button popupButton = (Button) findViewById(R.id.SpinnerGallery);
			popupButton.setText(String.valueOf(selected));
			
			
			popupButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// User clicked on the Popup Menu in the Action Bar. 
			    	// Show it.
			    	PopupMenu popup = new PopupMenu(GalleryActivity.this,v);
			    	MenuInflater menuInflater = popup.getMenuInflater();
			    	if ( selected == mGrid.getCount() ){

						menuInflater.inflate(R.menu.popup_menu_all_items, popup.getMenu());			    		
			    	}
			    	else {

						menuInflater.inflate(R.menu.popup_menu_zero_items, popup.getMenu());
			    	}
			    	
			    	popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								int idItem = item.getItemId();	
								// Checking each unchecked position fires
								// onItemCheckedStateChanged, which adds that position to items.
								if ( idItem == R.id.SelectAll ){
									for ( int i = 0; i < mGrid.getCount(); i++ ){
										if ( !items.contains(i) ){
											mGrid.setItemChecked(i, true);
										}
									}
									return true;
								}
								else if ( idItem == R.id.DeselectAll ){
									for ( int i = 0; i < mGrid.getCount(); i++ ){
											mGrid.setItemChecked(i, false);
									}
									// Unchecking removes positions through the callback, and
									// clearing afterwards leaves items empty even if a callback
									// was skipped.
									items.clear();
									return true;
								}
								return true;
							}
						});
			    	
			    	popup.show();
			    }
			});
			
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		    // The custom view must be set before setSpinner, which finds its button by id.
		    View customView = getLayoutInflater().inflate(R.layout.actionmode_spinner,null);

			mode.setCustomView(customView);
			
			setSpinner();
			inflateMenuBar(mode);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			inflateMenuBar(mode);
			return true;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

			boolean handled = true;
			switch (item.getItemId()) {
				case R.id.action_delete:
						// Deletes only one project
						showConfirmDialog(R.string.alert_dialog_message_remove_project);
						// Kept so doPositiveClick can close the mode once the user confirms.
						modeManager = mode;
						break;
	
				case R.id.action_edit: {

					CircleManager.clearCircles();

					Intent intent = new Intent(GalleryActivity.this, EditPointActivity.class);
					Project project = ProjectDB.getInstance(getBaseContext()).getByPosition(items.get(0));
					intent.putExtra("parent_activity", 4);
					intent.putExtra("POSITION", project.getId());
					startActivity(intent);
					break;
				}
				
				case R.id.action_rename: {
					RenameProjectDialogFragment textDialogFragment = new RenameProjectDialogFragment();

					Project project = ProjectDB.getInstance(getBaseContext()).getByPosition(items.get(0));
					textDialogFragment.setName(project.getNameString());		
					textDialogFragment.setAuthor(project.getAuthorString());		

					textDialogFragment.show(getSupportFragmentManager(), "upText");
					break;
					}
				
				case R.id.action_details: {
					ShowDetailsProjectDialogFragment textDialogFragment = new ShowDetailsProjectDialogFragment();
					Project project = ProjectDB.getInstance(getBaseContext()).getByPosition(items.get(0));
					// getDateTime is read as milliseconds for Date and formatted in the default
					// locale's date-time style.
					String showText = getString(R.string.project_name)+": "+project.getNameString()+"\n"+
									  getString(R.string.project_author)+": "+project.getAuthorString()+"\n"+
									  getString(R.string.project_date)+": "+
									  DateFormat.getDateTimeInstance().format(new Date(project.getDateTime()));
					textDialogFragment.setText(showText);		
					textDialogFragment.show(getSupportFragmentManager(), "upText");
					break;
				}

				case R.id.action_delete_n: {
					// Deletes zero, one or several projects
					showConfirmDialog(R.string.alert_dialog_message_remove_projects);
					modeManager = mode;
					break;
				}
				case R.id.action_share: {

					Project project = ProjectDB.getInstance(getBaseContext()).getByPosition(items.get(0));

					// Starts the service with the project id, then shares the file
					// Exportation.getFileProject resolves for the same project.
					intent = new Intent("SERVICE_MAKE_FILE_EXPORTATION_FREE");
					intent.putExtra("POSITION",project.getId());
					startService(intent);

					ShareFile share = new ShareFile(GalleryActivity.this,Exportation.getFileProject(GalleryActivity.this,project));
					share.share();
					break;
				}
				default:
					handled = false;
					break;
			}
			
			return handled;	
		}


		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaving the action mode ends select mode, so grid clicks open projects again.
			selectItem = false;
		}

		
		@Override

		public void onItemCheckedStateChanged(ActionMode mode, int position,long id, boolean checked) {
			// Toggles membership whatever the checked flag says. For example, checking position 4
			// adds it and unchecking removes it, relying on items matching the grid's check state.
			if ( !items.contains(position) ) {

				items.add(position);

			} else {

				items.remove((Integer)position);

			}
			setSpinner();
			inflateMenuBar(mode);
		}

    }

	private void loadImgView() {

		previous_layout = IMG_VIEW;

		View view = findViewById(R.id.include_gallery_empty);
		view.setVisibility(View.VISIBLE);

	}

	private void removeImgView(){
		View view = findViewById(R.id.include_gallery_empty);
		view.setVisibility(View.GONE);
	}

	/**
	 * Saves what onCreate restores: selection, select mode and layout.
	 */
	public void onSaveInstanceState( Bundle savedInstanceState ) {
		savedInstanceState.putIntegerArrayList( ITEMS, items );
		savedInstanceState.putBoolean(SELECTED, selectItem);
		savedInstanceState.putByte(PREVIOUS_LAYOUT, previous_layout);
		super.onSaveInstanceState( savedInstanceState );
	}

	/** Called when the activity is paused. */
    @Override
    public void onPause() {
      adView.pause();
      super.onPause();
    }

	  /** Called when returning to the activity */
	  @Override
	  public void onResume() {
	    super.onResume();
	    adView.resume();
	  }
	
	@Override
	public void onDestroy() {
		adView.destroy();
	    super.onDestroy();
		ProjectDB.getInstance(this).deleteQueryCursor();
		ImageDB.getInstance(this).deleteQueryCursor();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
		// The cursors are released whenever the activity is hidden; onRestart must redefine them
		// before any lookup.
		ProjectDB.getInstance(this).deleteQueryCursor();
		ImageDB.getInstance(this).deleteQueryCursor(); 

	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		ProjectDB.getInstance(this).defineQueryCursor();
		ImageDB.getInstance(this).defineQueryCursor();

        // If the empty layout was showing and projects now exist, it switches to the grid and
        // shows the select item. An existing grid is just redrawn.
        if ( previous_layout == IMG_VIEW ) {

			if ( ProjectDB.getInstance(this).hasProject() ) {

				removeImgView();
				loadGridView();

				// menu was stored by onCreateOptionsMenu.
				MenuItem item = menu.findItem(R.id.action_select_item);
				item.setVisible(true);

			}

		} else if (previous_layout == GRID_VIEW) {

			mGrid.invalidateViews();
		}
	}

    @Override
    public void onActionModeFinished(ActionMode mode) {
    	if ( items != null ){
    		// This clearing is why doPositiveClick copies items before finishing the mode.
    		items.clear();
    	}
    }

	public void renameProject (String name, String author){
		// Applies the new name and author to the first selected project, saves it, and rebuilds
		// both cursors so the grid shows the change.
		Project project = ProjectDB.getInstance(this).getByPosition(items.get(0));

		project.setName(name);
		project.setAuthor(author);
		
		ProjectDB.getInstance(this).edit(project);

		ProjectDB.getInstance(this).deleteQueryCursor();
		ImageDB.getInstance(this).deleteQueryCursor();

		ProjectDB.getInstance(this).defineQueryCursor();
		ImageDB.getInstance(this).defineQueryCursor();
		adapterView.notifyDataSetChanged();


	}
	private ActionMode modeManager;

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery_default, menu);
		// Kept so later layout swaps can show or hide the select item.
		this.menu = menu;
		MenuItem item = menu.findItem(R.id.action_select_item);

		if ( previous_layout == IMG_VIEW ) {
			item.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);	
	}
	  
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		// Handle presses on the action bar items
	    switch (item.getItemId()) {
			case R.id.action_select_item:{
				// Set before starting the mode so inflateMenuBar shows the zero-selection menu.
				selectItem = true;
				startActionMode(absMode);
				break;
			}
			case R.id.action_import: {
				Intent intent = new Intent(this, FileChooserActivity.class);
	    		startActivity(intent);
				overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);

	    		break;
			}
		}
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void doPositiveClick() {
		// Example: items [2, 5] becomes itemsToDelete [2, 5]. Then finish empties items through
		// onActionModeFinished.
		itemsToDelete = (ArrayList<Integer>) items.clone(); 
		modeManager.finish();
		deleteProjectsTask = (DeleteProjectsTask) new DeleteProjectsTask().execute(null, null, null);

	}

	@Override
	public void doNegativeClick() {
		
	}

	public void showConfirmDialog(int message){
		// The message id travels in the arguments. The answer comes back through doPositiveClick
		// or doNegativeClick.
		ConfirmAlertDialogFragment frag = new ConfirmAlertDialogFragment();
	    Bundle args = new Bundle();
	    args.putInt("message", message);
	    frag.setArguments(args);
	    frag.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Opens the address held in the DownloadProject string resource in a browser. The View
	 * parameter lets it serve as a layout click handler.
	 */
	public void linkWebsite (View v){
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.DownloadProject)));
		startActivity(browserIntent);
	}
	  private AdView adView;
	
}
