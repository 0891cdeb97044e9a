/*
 * Keeps audio rows (id, id_point and uri) in an SQLite table reached through one shared instance,
 * and keeps each owning point's type in step through PointDB. Saving marks the point AUDIO before
 * inserting. The deletes that take a Context set the point back to NONE, then remove the audio
 * file, then the row. Rows are turned into Audio objects by column position, so readers depend on
 * the column order of the create script.
 */
package com.pridazo.pointfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AudioDB {

	public static final String NAME_TABLE = "audio";
	public static final String FIELD_ID = "id";
	public static final String FIELD_ID_POINT = "id_point";
	public static final String FIELD_URI = "uri";

	public static final int VERSION = 1;
	
	public static final String SCRIPT_CREATE_TABLE_AUDIO =
			"create table "
			+ NAME_TABLE
			+ "(" + FIELD_ID + " integer primary key autoincrement "
					+ "," + FIELD_ID_POINT + " integer not null,"
					+ " " + FIELD_URI + " text not null, "
					+ " foreign key (" + FIELD_ID_POINT + ")"
					+ "references point(id) )";

	public static final String SCRIPT_DELETE_TABLE = "drop table if exists " + NAME_TABLE;

	// a classe cursor facilita a seleção dos dados do banco
	private Cursor cursor;
	// classe que operará diretamento no BD
	private SQLiteDatabase dataBase = null;

	/**
	 * Shared by all callers of getInstance until closeConnection sets it back to null.
	 */
	private static AudioDB instance;

	private AudioDB(Context context) {
		// cria o banco, se não houver
		PersistenceHelper banco = new PersistenceHelper(context, NAME_TABLE,
				VERSION, SCRIPT_CREATE_TABLE_AUDIO, SCRIPT_DELETE_TABLE);

		// The database is opened writable once here, and every method below reuses this
		// connection.
		dataBase = banco.getWritableDatabase();
	}

	/**
	 * Only the context of the first call builds the database. Later contexts are ignored until
	 * closeConnection clears the instance.
	 */
	public static AudioDB getInstance(Context context) {
		if (instance == null) {
			instance = new AudioDB(context);
		}
		return instance;
	}
	/**
	 * The owning point must exist, because it is marked Point.AUDIO before the row is inserted.
	 * Returns the new row id from insert.
	 */
	public long save(Context context , Audio audio) {
        ContentValues dados = generateSaveContentValues(audio);

        Point point = PointDB.getInstance(context).getPoint(audio.getIdPoint());
        point.setType(Point.AUDIO);
        PointDB.getInstance(context).edit(point);
		return dataBase.insert(AudioDB.NAME_TABLE, null, dados);
    }

	/**
	 * The cursor is closed by createAudioByCursor; an empty table gives an empty list.
	 */
	public List<Audio> recoverAll() {
		String queryReturnAll = "SELECT * FROM " + NAME_TABLE;
		Cursor cursor = dataBase.rawQuery(queryReturnAll, null);
		return createAudioByCursor(cursor);
	}
	/**
	 * Counts by fetching every row and asking the cursor for its count.
	 */
	public int getCountTable(){
		String query="SELECT * FROM " + NAME_TABLE;
		Cursor localCursor=dataBase.rawQuery(query, null);
		int count=localCursor.getCount();
		localCursor.close();
		return count;
	}
	public int getCountTableByPoint(Point point){
		Cursor localCursor=dataBase.query(NAME_TABLE, null, FIELD_ID_POINT+"=?", new String[]{String.valueOf(point.getId())}, null, null, null, null);
		int count=localCursor.getCount();
		localCursor.close();
		return count;
	}	
	/**
	 * Position i follows the order SELECT * returns, starting at 0; a position past the end gives
	 * null.
	 */
	public Audio getPorPos(int i){
		String query="SELECT * FROM " + NAME_TABLE;
		Cursor localCursor=dataBase.rawQuery(query, null);
		if(localCursor.moveToPosition(i)){
			Audio audio=new Audio(localCursor.getInt(0),
					localCursor.getInt(1),
					localCursor.getString(2));
			localCursor.close();
			return audio;
		}else{
			localCursor.close();
			return null;
		}

	}

	public void deletarQueryCursor() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * A row with this id must exist: on an empty cursor moveToFirst returns false and the getInt
	 * call throws.
	 */
	public Audio getAudio(int id) {
		String[] campos = { FIELD_ID,FIELD_ID_POINT,FIELD_URI};
		Cursor cursor = dataBase.query(AudioDB.NAME_TABLE, campos,
				FIELD_ID+ "=?", new String[] { String.valueOf(id) }, null,
				null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		Audio audio= new Audio(cursor.getInt(0),
				cursor.getInt(1),
				cursor.getString(2));
		cursor.close();
		return audio;
	}
	/**
	 * Returns the first audio of the point under the same rule; further rows of the same point are
	 * ignored.
	 */
	public Audio getAudioPoint(int id_ponto) {
		String[] campos = { FIELD_ID,FIELD_ID_POINT,FIELD_URI};
		Cursor cursor = dataBase.query(AudioDB.NAME_TABLE, campos,
				FIELD_ID_POINT+ "=?", new String[] { String.valueOf(id_ponto) }, null,
				null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		Audio audio= new Audio(cursor.getInt(0),
				cursor.getInt(1),
				cursor.getString(2));
		cursor.close();
		return audio;

	}
	
	/**
	 * Looks the row up first to reach its point and file; the point is reset to NONE before the
	 * file and then the row are removed.
	 */
	public void delete(Context context , int id) {
        Audio audio = getAudio(id);
        Point point = PointDB.getInstance(context).getPoint(audio.getIdPoint());
        point.setType(Point.NONE);
        PointDB.getInstance(context).edit(point);
		String[]valoresParaAlterar={String.valueOf(audio.getId())}; 

		Audio.delete(audio);
		dataBase.delete(NAME_TABLE,  FIELD_ID + " =  ?", valoresParaAlterar );
	}
	/**
	 * Works like delete by id but takes the Audio as given, so its id and idPoint must already
	 * match a stored row.
	 */
	public void delete(Context context,Audio audio ) {

        String[]valoresParaAlterar={String.valueOf(audio.getId())};

        Point point = PointDB.getInstance(context).getPoint(audio.getIdPoint());
        point.setType(Point.NONE);
        PointDB.getInstance(context).edit(point);


        Audio.delete(audio);
		dataBase.delete(NAME_TABLE, FIELD_ID + " =  ?", valoresParaAlterar );
	}

	/**
	 * Removes the file of the point's first audio and then every row of that point. The point
	 * itself is left untouched, and a point with no audio makes getAudioPoint throw.
	 */
	public void delete(Point point) {
		String[]valoresParaAlterar={String.valueOf(point.getId())}; 
		Audio.delete(getAudioPoint(point.getId()));
		dataBase.delete(NAME_TABLE, FIELD_ID_POINT + " =  ?", valoresParaAlterar );
	}
	/**
	 * Only uri is written; id and id_point stay as stored.
	 */
	public void edit(Audio audio) {
		ContentValues dados = generateEditValuesContent(audio);
		String[] valoresParaAlterar = { String.valueOf(audio.getId()) };
		dataBase.update(NAME_TABLE, dados, FIELD_ID + " = ?", valoresParaAlterar);
	}

	/**
	 * Clearing instance lets the next getInstance open a new connection.
	 */
	public void closeConnection() {
		if (dataBase != null && dataBase.isOpen()) {
			dataBase.close();
		}
		instance = null;
	}	
	private List<Audio> createAudioByCursor(Cursor cursor) {
		List<Audio> audios = new ArrayList<Audio>();
		if (cursor != null) {

			try {
				if (cursor.moveToFirst()) {
					do {
						Audio audio = new Audio(cursor.getInt(0),
								cursor.getInt(1),
								cursor.getString(2));
						audios.add(audio);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		return audios;
	}

	private ContentValues generateEditValuesContent(Audio audio) {
		ContentValues dados = new ContentValues();
		dados.put(FIELD_URI, audio.getUri());
		return dados;
	}

	/**
	 * id is left out so the autoincrement key assigns it; save returns that key.
	 */
	private ContentValues generateSaveContentValues(Audio audio) {
		ContentValues dados = new ContentValues();
		dados.put(FIELD_ID_POINT,audio.getIdPoint());
		dados.put(FIELD_URI, audio.getUri());
		return dados;
	}

}
