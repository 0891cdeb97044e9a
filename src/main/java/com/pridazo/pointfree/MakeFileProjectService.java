package com.pridazo.pointfree;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Define a service that make the project file to export.
 *
 */
public class MakeFileProjectService extends Service implements Runnable{

	private Project project;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			
			Bundle bundle = intent.getExtras();
			
			if(bundle != null) {
				
				int position = (Integer) bundle.get("POSITION");
				project = ProjectDB.getInstance(getBaseContext()).getProject(position);
				new Thread(this).start(); // Creates the separate task
				
			}
			
		}
		
		return Service.START_STICKY; // Restarts the service if it is killed
	}
	
	@SuppressLint("NewApi")
	@Override
	public void run() {
	
		if(project != null){
			Exportation expt = new Exportation(project.getId(), getBaseContext());
			expt.export();
		}
		
		stopSelf(); //	End the service.
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
