/*
 * Opens an SQLite database by name and version and builds its schema from SQL passed in by the
 * caller: onCreate runs the create script on a new database, and onUpgrade runs the delete script
 * and then the create script.
 */
package com.pridazo.pointfree;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;


public class PersistenceHelper extends SQLiteOpenHelper{
	
	private String scriptSQLCreate;
	private String scriptSQLDelete;
	
	PersistenceHelper(Context context, String dataBaseName, int dataBaseVersion, String scriptSQLCreate, String scriptSQLDelete){
		 
		super(context, dataBaseName, null, dataBaseVersion);
		
		this.scriptSQLCreate = scriptSQLCreate;
		this.scriptSQLDelete = scriptSQLDelete;
	}

	@Override
	public void onCreate(SQLiteDatabase dataBase){
		dataBase.execSQL(scriptSQLCreate);
	}

	/**
	 * Any version change drops and recreates the schema, so existing rows are not kept.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		db.execSQL(scriptSQLDelete);
		onCreate(db);
		
	}

}
