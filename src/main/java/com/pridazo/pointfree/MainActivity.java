package com.pridazo.pointfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class implements the presentation screen, containing the three options
 * below the Image image and retrieves images from the camera or the insertion
 * of images from the gallery.
 * 
 */

public class MainActivity extends Activity {

	private static final int CAMERA_RESULT = 100;
	private static final int PICK_RESULT = 200;
	private static final String FIRST_TIME = "FIRST_TIME";
	public static final String URI_FILE = "uri_file";
	public static final String FILE_PATH = "FILE_PATH";

	private Uri pictureFileUri;
	private Intent intentDeleteExportationFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (savedInstanceState != null) { // Restaurando dados
			String pictureFileUri_p = savedInstanceState
					.getString(URI_FILE);

			if (pictureFileUri_p != null)
				pictureFileUri = Uri.parse(pictureFileUri_p);

		} else { // Bloco de configuração inicial

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			Boolean firstTime = settings.getBoolean(FIRST_TIME, true);

			if (firstTime) {
				// Save the flag in shared preferences file.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(FIRST_TIME, false);
				editor.commit();

				Intent wizard = new Intent(this, WizardActivity.class);
				startActivity(wizard);

			} else {
				intentDeleteExportationFiles = new Intent(
						"SERVICE_DELETE_FILES_EXPORTATION_FREE");
				startService(intentDeleteExportationFiles);
			}
		}
		// Trata o intent recebido
		Intent intentEdit = getIntent();

		if (intentEdit != null && intentEdit.getAction() != null
				&& intentEdit.getAction().equals(Intent.ACTION_SEND)) {

			if (!GeneralUseActivity.fullGallery(this)) {
				Intent snapShot = new Intent(this, EditPointActivity.class);
				Uri mediaUri = intentEdit
						.getParcelableExtra(Intent.EXTRA_STREAM);
				snapShot.putExtra(FILE_PATH, GeneralUseActivity.getPath(this, mediaUri));
				snapShot.putExtra("parent_activity", 3);
				startActivity(snapShot);
			}
		}
	}

	/**
	 * Save the state of app before onStop.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		if (pictureFileUri != null)
			savedInstanceState.putString(URI_FILE, pictureFileUri.getPath());

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Triggered by onClick option - Snapshot.
	 * 
	 * @param v
	 *            onClick event
	 */
	public void snapshot(View v) {
		CircleManager.clearCircles();

		if (!GeneralUseActivity.fullGallery(this)) {

			File picture = createImageFile();
			// No camera is started while the storage cannot hold the picture.
			if (picture == null) {
				return;
			}
			pictureFileUri = Uri.fromFile(picture);

			// create Intent to take a picture and return control to the calling
			// application
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureFileUri);

			// start the image capture Intent
			startActivityForResult(intent, CAMERA_RESULT);
		}
	}

	/**
	 * Triggered by onClick option - Upload.
	 * 
	 * @param v
	 *            onClick event
	 */
	public void upload(View v) {
		CircleManager.clearCircles();

		if (!GeneralUseActivity.fullGallery(this)) {
			Intent pickIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickIntent, PICK_RESULT);
		}
	}

	/**
	 * Triggered by onClick option - MyProjects.
	 * 
	 * @param v
	 *            onClick event
	 */
	public void myProjects(View v) {
		Intent gallery = new Intent(this, GalleryActivity.class);
		startActivity(gallery);
	}

	/**
	 * Triggered by onClick option - Info.
	 * 
	 * @param v
	 *            onClick event
	 */
	public void info(View v) {
		Intent info = new Intent(this, AboutActivity.class);
		startActivity(info);
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	/**
	 * Triggered when some activity use the aplication photo's repository. Call
	 * edit activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == CAMERA_RESULT) {

			if (resultCode == RESULT_OK) {
				// Intent to edit activity with photo parameter
				Intent snapshotIntent = new Intent(this, EditPointActivity.class);
				snapshotIntent.putExtra(FILE_PATH, pictureFileUri.getPath());
				// Insere 3 como o id
				snapshotIntent.putExtra("parent_activity", 3);
				startActivity(snapshotIntent);
			}

		} else if (requestCode == PICK_RESULT) {
			if (resultCode == RESULT_OK) {
				pictureFileUri = data.getData();
				Intent pickIntent = new Intent(this, EditPointActivity.class);

				pickIntent.putExtra("parent_activity", 3);
				
				pickIntent.putExtra(FILE_PATH,
						GeneralUseActivity.getRealPathFromURI(this, pictureFileUri));
				startActivity(pickIntent);
			}
		}
	}

	/**
	 * Create a file to save the camera image.
	 * 
	 * @return File to save image
	 */
	private static File createImageFile() {
		File mediaFile = null;

		if (isExternalStorageWritable()) {

			File mediaStorageDir = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					"Point");

			if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
						Locale.US).format(new Date());

				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "IMG_" + timeStamp + ".jpg");
			}

		}

		return mediaFile;
	}

	/**
	 * Checks if external storage is available for read and write.
	 * 
	 * @return true if it is available, false otherwise.
	 */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
}
