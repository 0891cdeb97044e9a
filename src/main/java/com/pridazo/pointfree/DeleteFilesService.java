package com.pridazo.pointfree;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/**
 * Define a service that deletes the files the app left in the external cache: old export files
 * (SERVICE_DELETE_FILES_EXPORTATION_FREE) or the audio copies made to play or share a point
 * (SERVICE_DELETE_FILES_CACHE_FREE).
 */
public class DeleteFilesService extends Service {

	static final String ACTION_CACHE = "SERVICE_DELETE_FILES_CACHE_FREE";

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {

		if (intent != null) {

			final File folder = ACTION_CACHE.equals(intent.getAction())
					? new File(getExternalCacheDir(), Audio.FOLDER_AUDIO)
					: Exportation.getDirCacheExportation(getBaseContext());

			new Thread() { // Deletes off the main thread
				@Override
				public void run() {
					File[] files = folder.listFiles();
					if (files != null) {
						for (File file : files) {
							Exportation.delete(file.getPath());
						}
					}
					stopSelf(startId); // End the service.
				}
			}.start();
		}

		return Service.START_STICKY; // Restarts the service if it is killed
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
