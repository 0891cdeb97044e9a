package com.pridazo.pointfree;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedList;

/**
 * Define a service that make the project file to export.
 *
 */
public class MakeFileProjectService extends Service implements Runnable{

	/**
	 * The projects of the start commands, each taken by one worker thread, and the number of
	 * workers still running: the service stops after the last one.
	 */
	private final LinkedList<Project> projects = new LinkedList<Project>();
	private int running;
	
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
				synchronized (projects) {
					projects.add(ProjectDB.getInstance(getBaseContext()).getProject(position));
					running++;
				}
				new Thread(this).start(); // Creates the separate task
				
			}
			
		}
		
		return Service.START_STICKY; // Restarts the service if it is killed
	}
	
	@SuppressLint("NewApi")
	@Override
	public void run() {
	
		Project project;
		synchronized (projects) {
			project = projects.removeFirst();
		}
		if(project != null){
			Exportation expt = new Exportation(project.getId(), getBaseContext());
			expt.export();
		}
		
		synchronized (projects) {
			if (--running == 0) {
				stopSelf(); //	End the service.
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
