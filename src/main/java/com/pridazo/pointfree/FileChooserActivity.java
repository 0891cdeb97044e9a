/*
 * Lists the folders and ".pt" files under external storage and lets the user open folders, import
 * files, and share, rename or delete them. fill rebuilds the static adapter for currentDir, and
 * taps either move into a folder or start ImportFileTask for one file. In multi-choice mode,
 * MultiChoiceModeListener records checked row positions in items, and the action handlers map
 * those positions back through the adapter to file paths. lastFolder marks the top folder: there
 * the ".." row is left out and Back leaves the activity.
 */
package com.pridazo.pointfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi")
public class FileChooserActivity extends ListActivity {

	/**
	 * Folder whose contents are listed; every navigation step replaces it and calls fill, and it
	 * is saved across recreation as a path string.
	 */
	private File currentDir;
	/**
	 * Replaced by each fill; static so the static verifyFolder can read the rows of the current
	 * listing.
	 */
	private static FileArrayAdapter adapter;
	/**
	 * Set by each action handler before it shows a dialog or starts a task, so renameFile, the
	 * delete dialog and ImportFileTask can end the selection later.
	 */
	private ActionMode modeManager;
	/**
	 * True when selection mode was started from the options menu; inflateMenuBar then shows the
	 * zero-selection menu, and onDestroyActionMode resets it.
	 */
	private boolean selectItem;
	protected AbsListView.MultiChoiceModeListener absMode;
	protected ProgressDialog mProgress;
	private AlertDialog alerta;
	/**
	 * Copy of items taken before the mode finishes, because onActionModeFinished empties items
	 * before DeleteFilesTask runs.
	 */
	private ArrayList<Integer> itemsToDelete;
	private ListView list;
	static final String SELECTED = "selected";
	static final String ITEMS = "items";
	static final String CURRENT_DIR = "current_dir";
	/**
	 * Set in onCreate to the application context.
	 */
	static Context contexto;
	/**
	 * Second segment of a split path: "/mnt/sdcard" splits to "", "mnt", "sdcard", giving "mnt".
	 * Compared without case against folder names.
	 */
	private String lastFolder;
	/**
	 * Positions of checked rows in the order they were checked; index 0 is the row rename, share
	 * and the rename dialog act on.
	 */
	public ArrayList<Integer> items = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring after recreation: lastFolder is rebuilt from the restored path's second
		// segment instead of from the storage state.
		if (savedInstanceState != null) {
			items = savedInstanceState.getIntegerArrayList(ITEMS);
			selectItem = savedInstanceState.getBoolean(SELECTED);
			currentDir = new File(savedInstanceState.getString(CURRENT_DIR));
			defineLastFolder(currentDir.toString().split(File.separator));
		} else {
			String directory = setDirectory();
			// Nothing can be browsed while the storage is unavailable, so the chooser closes.
			if (directory == null) {
				finish();
				return;
			}
			currentDir = new File(directory);
		}
		// The list is filled before choice mode is set, and contexto is set only afterwards.
		fill(currentDir);
		list = getListView();
		contexto = getApplicationContext();
		// With this mode a long press starts the action mode handled by absMode.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		absMode = new MultiChoiceModeListener();
		list.setMultiChoiceModeListener(absMode);
		// Reopens selection mode if it was active when the state was saved.
		if (selectItem) {
			startActionMode(absMode);
		}
	}

	@Override
	public void onBackPressed() {
		// A folder named like lastFolder is the top; anywhere else Back moves to the parent and
		// relists it.
		if (currentDir.getName().equalsIgnoreCase(lastFolder)) {
			super.onBackPressed();
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		} else {
			currentDir = new File(currentDir.getParent());
			fill(currentDir);
		}
	}

	/**
	 * Preserve selected items and states when rotating.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putIntegerArrayList(ITEMS, items);
		savedInstanceState.putBoolean(SELECTED, selectItem);
		savedInstanceState.putString(CURRENT_DIR, currentDir.toString());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		// Emptied whenever any action mode ends, so each new selection starts with no positions.
		if (items != null) {
			items.clear();
		}
	}

	/**
	 * Check if external memory is available and define current folder.
	 * 
	 * @return the external storage path, or null if it is not mounted
	 */
	public String setDirectory() {
		String directory = null;
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}

		// Both mounted states count as usable; any other state returns null, and onCreate then
		// closes the activity. lastFolder is set here as a side effect.
		if (mExternalStorageAvailable || mExternalStorageWriteable) {
			String[] pathToarray = Environment.getExternalStorageDirectory()
					.toString().split(File.separator);
			defineLastFolder(pathToarray);
			directory = Environment.getExternalStorageDirectory().toString();
		} else {
			directory = null;
		}
		return directory;
	}

	/**
	 * Store the top-level folder name of the path, where browsing stops.
	 * 
	 * @param pathToarray
	 */
	private void defineLastFolder(String pathToarray[]) {
		// Index 0 of an absolute path split on the separator is the empty string, so index 1 is
		// the first real folder; the array needs at least two entries.
		lastFolder = pathToarray[1];
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// In selection mode a tap only checks the row, which reaches onItemCheckedStateChanged.
		if (selectItem) {
			list.setItemChecked(position, true);
		} else {
			Item o = adapter.getItem(position);
			// Rows are told apart only by their image tag; folder and ".." rows both navigate.
			if (o.getImage().equalsIgnoreCase("ic_folder")
					|| o.getImage().equalsIgnoreCase("ic_folder_up")) {
				currentDir = new File(o.getPath());
				fill(currentDir);
			} else {
				// A tapped file is imported on its own, only when fullGallery returns false.
				if (!GeneralUseActivity.fullGallery(this)) {
					new ImportFileTask().execute(o.getPath());
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.import_default, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		/** Up button on actionBar */
		case android.R.id.home:
			this.finish();
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			break;
		case R.id.action_select_item:
			// Set before startActionMode so inflateMenuBar shows the zero-selection menu.
			selectItem = true;
			startActionMode(absMode);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Define adapter to store the translation format to be used by a ListView.
	 * Include last modification date and number of itens of folder.
	 * 
	 * @param file
	 */
	private void fill(File file) {
		// If listFiles returns null, the for loop throws and the empty catch leaves both lists
		// empty, so at most the ".." row is shown; an exception partway keeps rows added before
		// it.
		File[] dirs = file.listFiles();
		this.setTitle(file.getName());
		List<Item> dir = new ArrayList<Item>();
		List<Item> fls = new ArrayList<Item>();
		try {
			for (File ff : dirs) {
				Date lastModDate = new Date(ff.lastModified());
				DateFormat formater = DateFormat.getDateTimeInstance();
				String date_modify = formater.format(lastModDate);
				// Folder rows carry their child count as text; an unreadable folder counts 0.
				if (ff.isDirectory()) {
					File[] fbuf = ff.listFiles();
					int buf = 0;
					if (fbuf != null) {
						buf = fbuf.length;
					} else
						buf = 0;
					String num_item = String.valueOf(buf);
					dir.add(new Item(ff.getName(), num_item, date_modify,
							ff.getAbsolutePath(), "ic_folder"));
				} else {
					// Only names ending in ".pt" (case-sensitive) are listed; other files are
					// skipped.
					if (ff.getPath().endsWith(".pt")) {
						fls.add(new Item(ff.getName(),
								getLengthDescription(ff.length()), date_modify,
								ff.getAbsolutePath(), "ic_file"));
					}
				}
			}
		} catch (Exception e) {

		}
		// Folders and files are sorted separately by Item's ordering, then files follow all
		// folders.
		Collections.sort(dir);
		Collections.sort(fls);
		dir.addAll(fls);
		// The ".." row goes first everywhere but the top folder and points to the parent path.
		if (!file.getName().equalsIgnoreCase(lastFolder))
			dir.add(0, new Item("..", getString(R.string.parentDirectory), "",
					file.getParent(), "ic_folder_up"));
		// A new adapter replaces the static one on every call, so positions held in items refer to
		// the newest listing.
		adapter = new FileArrayAdapter(FileChooserActivity.this,
				R.layout.file_view, dir);
		this.setListAdapter(adapter);
	}

	/**
	 * Get the name without extension.
	 * 
	 * @param path
	 * @return the name up to the last dot
	 */
	private String getName(String path) {
		// Callers pass names of listed ".pt" files, which contain a dot; "notes.pt" gives "notes".
		// Without a dot lastIndexOf returns -1 and substring throws.
		final int lastDotPosition = path.lastIndexOf(".");
		return path.substring(0, lastDotPosition);
	}

	/**
	 * Display lengtn's file with two decimals and change de description to KB or
	 * MB.
	 * 
	 * @param length
	 * @return the readable length
	 */
	private String getLengthDescription(long length) {
		String readableLength;
		DecimalFormat df = new DecimalFormat("##0.00");
		// 1536 bytes gives 1.50 KB, and 512 bytes 0.50 KB.
		double lengthKB = length / 1024.0;
		String descriptionKB = " KB";
		String descriptionMB = " MB";
		// The switch to MB happens at 1000 KB, not 1024: 1,024,000 bytes is 1000 KB and prints
		// "0.98 MB", while 1,000,000 bytes prints "976.56 KB".
		if (lengthKB < 1000) {
			readableLength = String.valueOf(df.format(lengthKB))
					+ descriptionKB;
		} else {
			double lengthMB = lengthKB / 1024;
			readableLength = String.valueOf(df.format(lengthMB))
					+ descriptionMB;
		}
		return readableLength;
	}

	/**
	 * Verify if is a folder or a file.
	 * 
	 * @param position
	 * @return true if the item is a folder
	 */
	public static boolean verifyFolder(int position) {
		// Uses the static adapter, so the position must refer to the latest fill.
		Item o = adapter.getItem(position);
		if (o.getImage().equalsIgnoreCase("ic_folder")
				|| o.getImage().equalsIgnoreCase("ic_folder_up")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return number of folders in session.
	 * 
	 * @return the number of folder items in the list
	 */
	public int countFolders() {
		int folders = 0;
		// Counts folder rows, the ".." row included; setSpinner subtracts this to get the number
		// of selectable file rows.
		for (int i = 0; i < list.getCount(); i++) {
			Item o = adapter.getItem(i);
			if (o.getImage().equalsIgnoreCase("ic_folder")
					|| o.getImage().equalsIgnoreCase("ic_folder_up")) {
				folders++;
			}
		}
		return folders;
	}

	/**
	 * Rename file in FileChooserActity.
	 * 
	 * @param name
	 */
	public boolean renameFile(String name) {
		// The typed name gets ".pt" appended and is placed in currentDir; items must hold at least
		// one position.
		File renameFile = new File(currentDir + File.separator + name + ".pt");
		// Renames the first selected row, never onto a file that already exists.
		Item o = adapter.getItem(items.get(0));
		File f = new File(o.getPath());
		// renameTo is not tried when the target exists, and the method then returns false.
		boolean renamed = !renameFile.exists() && f.renameTo(renameFile);
		// The list is refreshed and the mode finished whether or not the rename worked;
		// modeManager must have been set by onActionItemClicked.
		items.clear();
		fill(currentDir);
		modeManager.finish();
		return renamed;
	}

	/**
	 * Imports one or more paths off the UI thread; accomplish turns true only after every file
	 * imports, and msg holds the first failure.
	 */
	private class ImportFileTask extends AsyncTask<String, String, Void> {
		boolean accomplish;
		String msg;
		TextView labelProgress;

		@Override
		protected void onPreExecute() {
			// Paired with resetOrientationActivity in onPostExecute, both around the whole import.
			GeneralUseActivity.lockedOrientation(FileChooserActivity.this);
			// The custom layout is set when the dialog is created, and labelProgress is taken from
			// it then for onProgressUpdate to write into.
			mProgress = new ProgressDialog(FileChooserActivity.this) {

				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					setContentView(R.layout.progress_import);
					labelProgress = (TextView) findViewById(R.id.textView1);
				}
			};
			// The dialog cannot be dismissed by the user; onPostExecute dismisses it.
			mProgress.setCancelable(false);
			mProgress.setIndeterminate(true);
			mProgress.show();
		}

		@Override
		protected Void doInBackground(String... file) {
			if (file != null) {
				int length = file.length;
				// Progress text counts from 1: with three paths the second pass publishes "… 2/3".
				for (int i = 0; i < length; i++) {
					String message = getString(R.string.wait_import) + " "
							+ (i + 1) + "/" + length;
					publishProgress(message);
					Importation importar = new Importation(file[i],
							FileChooserActivity.this);
					// The first failing file ends the loop; later paths are not tried.
					if (!importar.importar()) {
						msg = file[i] + " "
								+ getString(R.string.toast_file_incomplete);
						items.clear();
						return null;
					}
				}
				accomplish = true;
				items.clear();
				// After all imports succeed, the query cursors of both databases are dropped and
				// defined again.
				ProjectDB.getInstance(getBaseContext()).deleteQueryCursor();
				ImageDB.getInstance(getBaseContext()).deleteQueryCursor();
				ProjectDB.getInstance(getBaseContext()).defineQueryCursor();
				ImageDB.getInstance(getBaseContext()).defineQueryCursor();
				return null;
			} else {
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(String... text) {
			// Each publishProgress call passes one message, so only text[0] is read.
			labelProgress.setText(text[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			GeneralUseActivity.resetOrientationActivity(FileChooserActivity.this);
			// Success closes the chooser; failure keeps it open and shows the message. A failed
			// import ends the selection, as its rows are unchecked with the emptied items.
			if (accomplish == true) {
				FileChooserActivity.this.finish();
			} else {
				if (modeManager != null) {
					modeManager.finish();
				}
				Toast.makeText(FileChooserActivity.this, msg, Toast.LENGTH_LONG)
						.show();
			}
		}

	}

	/**
	 * Confirm remove files dialog.
	 * 
	 * @param message
	 */
	private void removeFileDialog(final int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				FileChooserActivity.this);
		// The message resource chooses between the single-file and multi-file wording.
		builder.setMessage(message);

		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// items is copied before the mode finishes, because finishing clears items
						// through onActionModeFinished.
						if (items.size() > 0) {
							itemsToDelete = (ArrayList) items.clone();
							modeManager.finish();
							new DeleteFilesTask().execute(null, null, null);
						}
					}
				});

		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alerta = builder.create();
		alerta.show();
	}

	/**
	 * Delete multiples files selected.
	 */
	private class DeleteFilesTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (itemsToDelete != null && itemsToDelete.size() > 0) {
				// Sort DESC itemsToDelete
				Collections.sort(itemsToDelete, Collections.reverseOrder());
				for (Integer position : itemsToDelete) {
					Item o = adapter.getItem(position);
					File f = new File(o.getPath());
					// Adapter rows of deleted files are removed on the UI thread through
					// onProgressUpdate.
					if (f.delete()) {
						publishProgress(position);
					}
				}
				return null;
			} else {
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Removes the row at the published position; higher positions went first, so lower
			// ones still match.
			adapter.remove(adapter.getItem(progress[0]));
			adapter.notifyDataSetChanged();
			list.invalidateViews();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Empties the copy once all deletions have been published.
			itemsToDelete.clear();
		}

	}

	/**
	 * MultiChoiceModeListener to a ListView
	 */
	public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean clicked = false;
			// Each case stores mode in modeManager so the code it starts can finish the selection
			// later.
			switch (item.getItemId()) {
			case R.id.action_delete_import_n:
				// Delete more one file.
				modeManager = mode;
				removeFileDialog(R.string.alert_dialog_message_remove_files);
				clicked = true;
				break;
			case R.id.action_import_import_n:
				// One or more files imported to the workspace.
				ProjectDB.getInstance(FileChooserActivity.this)
						.defineQueryCursor();
				// The cursor is defined before the count is read; import goes on only when the
				// project table is empty, otherwise messageFreeDialog is shown.
				if (ProjectDB.getInstance(FileChooserActivity.this)
						.getCountTable() > 0) {
					GeneralUseActivity.messageFreeDialog(FileChooserActivity.this);
					clicked = true;
				} else {
					modeManager = mode;
					int size = items.size();
					// Paths are collected in the order rows were checked.
					String files[] = new String[size];
					for (int i = 0; i < size; i++) {
						Item o = adapter.getItem(items.get(i));
						files[i] = o.getPath();
					}
					new ImportFileTask().execute(files);
					clicked = true;
				}
				break;
			case R.id.action_share_import:
				/** Send File Share */
				ShareFile share = new ShareFile(FileChooserActivity.this,
						new File(adapter.getItem(items.get(0)).getPath()));
				share.share();
				clicked = true;
				break;
			case R.id.action_delete_import:
				// Delete one file.
				modeManager = mode;
				removeFileDialog(R.string.alert_dialog_message_remove_file);
				clicked = true;
				break;
			case R.id.action_rename_import:
				modeManager = mode;
				// The rename dialog starts with the first checked file's name without its
				// extension.
				renameFileDialog(getName(adapter.getItem(items.get(0))
						.getName()));
				clicked = true;
				break;
			}
			// Unknown items return false so the framework can handle them.
			return clicked;
		}

		/**
		 * Show the selection count and the select/deselect all popup menu.
		 */
		private void setSpinner() {
			// The count is captured when setSpinner runs; the listener is installed again on each
			// call, so the popup uses the latest count.
			final int selected = list.getCheckedItemCount();
			Button spinner = (Button) findViewById(R.id.SpinnerGallery);
			spinner.setText(String.valueOf(selected));
			spinner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(FileChooserActivity.this, v);
					int countFolder = countFolders();
					MenuInflater inflater = popup.getMenuInflater();
					// The all-items menu appears when every file row is checked: 7 rows with 2
					// folders and 5 checked gives 5 == 7 − 2.
					if (selected == list.getCount() - countFolder) {
						inflater.inflate(R.menu.popup_menu_all_items,
								popup.getMenu());
					} else {
						inflater.inflate(R.menu.popup_menu_zero_items,
								popup.getMenu());
					}

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@SuppressWarnings("deprecation")
						public boolean onMenuItemClick(MenuItem item) {
							int idItem = item.getItemId();
							if (idItem == R.id.SelectAll) {
								// Only unchecked file rows are checked; each change goes through
								// onItemCheckedStateChanged, which adds the position to items.
								for (int i = 0; i < list.getCount(); i++) {
									if (!items.contains(i)) {
										if (!verifyFolder(i)) {
											list.setItemChecked(i, true);
										}
									}
								}
								return true;
							} else if (idItem == R.id.DeselectAll) {
								for (int i = 0; i < list.getCount(); i++) {
									list.setItemChecked(i, false);
								}
								// items is emptied after unchecking every row, so it ends empty
								// whatever the callbacks toggled.
								items.clear();
								return true;
							} else {
								return true;
							}
						}
					});
					popup.show();
				}
			});
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			inflateMenuBar(mode);
			// The custom view must be set before setSpinner, which looks up its button through the
			// activity.
			View spinnerView = getLayoutInflater().inflate(
					R.layout.actionmode_spinner, null);
			mode.setCustomView(spinnerView);
			setSpinner();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing it makes the next selection use the count-based menus.
			selectItem = false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			inflateMenuBar(mode);
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// Used to store all the positions checked and unchecked.
			if (!items.contains(position)) {
				items.add(position);
			} else {
				items.remove((Integer) position);
			}
			setSpinner();
			// Checking or unchecking a folder row ends the selection.
			if (verifyFolder(position)) {
				mode.finish();
			} else {
				inflateMenuBar(mode);
			}
		}

		/**
		 * Change action bar content when the menu appears.
		 * 
		 * @param mode
		 */
		@SuppressWarnings("deprecation")
		private void inflateMenuBar(ActionMode mode) {
			// Order decides the menu: selectItem gives the zero menu, otherwise more than one
			// checked row gives the n menu, and exactly one checked row then overrides either with
			// the one menu; zero rows without selectItem keep the current menu.
			int selectCount = list.getCheckedItemCount();
			// Activation by logic
			if (selectItem) {
				mode.getMenu().clear();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.import_selected_zero, mode.getMenu());
			} else {
				if (selectCount > 1) {
					mode.getMenu().clear();
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.import_selected_n, mode.getMenu());
				}
			}
			// Activation by count selection
			switch (selectCount) {
			case 1:
				mode.getMenu().clear();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.import_selected_one, mode.getMenu());
				break;
			}
		}
	}

	/**
	 * Dialog to enter a new name for the selected file.
	 * 
	 * @param name
	 */
	private void renameFileDialog(final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				FileChooserActivity.this);
		LayoutInflater inflater = getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View child = inflater.inflate(R.layout.dialog_fragment_edit_file, null);
		builder.setView(child);
		final EditText editText = (EditText) child
				.findViewById(R.id.dialog_text_edit_file);
		// Prefilled with the old name; renameFile appends ".pt" to the typed text.
		editText.setText(name);

		// Add action buttons
		builder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// A toast confirms only a rename that returned true.
						if (renameFile(editText.getText().toString())) {
							Toast.makeText(
									FileChooserActivity.this,
									R.string.toast_renamed,
									Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.discard,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		alerta = builder.create();
		alerta.show();
	}

}
