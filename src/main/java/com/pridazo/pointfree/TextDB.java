package com.pridazo.pointfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase que representa la base de datos para los puntos de texto. 
 * Esta clase es un singleton.
 */
public class TextDB {

	/**
	 * Constante que indica el nombre de la tabla de texto.
	 */
	public static final String NAME_TABLE = "text";
	
	/**
	 * Constante que indica el campo id de la clase text.
	 */
	public static final String FIELD_ID = "id";
	
	/**
	 * Constante que indica el campo id_point de la clase text.
	 */
	public static final String FIELD_ID_POINT = "id_point";

	/**
	 * Constante que indica el campo content de la clase text.
	 */
	public static final String FIELD_CONTENT = "content";

	/**
	 * Script creación de tabla.
	 */
	public static final String SCRIPT_CREATE_TABLE_TEXT = "create table " + NAME_TABLE + "("
			+ FIELD_ID + " integer primary key autoincrement, "
			+ FIELD_ID_POINT + " integer not null , " + FIELD_CONTENT + " varchar(200) not null" 
			+ ", foreign key (" + FIELD_ID_POINT + ") references point(id))";
				
	/**
	 * Script borrar tabla.
	 */
	public static final String SCRIPT_DELETE_TABLE = "drop table if exists " + NAME_TABLE;

	/**
	 * Constante que representa la versión de la base de datos.
	 */
	public static final int VERSION = 1;
	
	/**
	 * Instancia singleton de la clase.
	 */
	private static TextDB instance;
	
	/**
	 * Conexión con la base de datos.
	 */
	private SQLiteDatabase dataBase = null;
	
	/**
	 * Cursor sobre textos.
	 */
	private Cursor cursor;
	
	/**
	 * Bandera para indicar si el movimiento sobre el cursor ha sido el primero.
	 */
	private boolean firstMove;
	
	/**
	 * Constructor privado del singleton.
	 * @param context Contexto para la creación de la base de datos.
	 */
	private TextDB(Context context) {
		// The connection opened here is kept for the life of the singleton and is closed only by
		// closeConnection.
		PersistenceHelper persistenceHelper = new PersistenceHelper(context,
				NAME_TABLE, VERSION, SCRIPT_CREATE_TABLE_TEXT,
				SCRIPT_DELETE_TABLE);
		dataBase = persistenceHelper.getWritableDatabase();
	}
	
	/**
	 * Método que devuelve la instancia singleton del objeto.
	 * @param context Contexto para la creación de la base de datos.
	 * @return Instancia single.
	 */
	public static TextDB getInstance(Context context) {
		
		// Only the first caller's context is used; later calls return the same object whatever
		// context they pass.
		if(instance == null) {
			instance = new TextDB(context);
		}
		
		return instance;
	}
	
	
	/**
	 * Guarda un texto en la tabla de textos y marca el punto al que pertenece
	 * como punto de texto.
	 * @param context Contexto necesario para la modificación del punto.
	 * @param text Texto a guardar.
	 * @return Identificador en la tabla del nuevo texto.
	 */
	public long save(Context context, Text text) {
		
		// The point's type is changed before the text row is inserted, as two separate writes.
		ContentValues values = generateSaveContentValues(text);
		Point point = PointDB.getInstance(context).getPoint(text.getIdPoint());
		point.setType(Point.TEXT);
		PointDB.getInstance(context).edit(point);
		
		// Returns the new row id, or -1 if SQLite rejects the insert.
		return dataBase.insert(NAME_TABLE, null, values);
	}
	
	/**
	 * Recupera todos los textos.
	 * @return Lista con todos los textos.
	 */
	public List<Text> recoverAll() {
		String queryReturnAll = "select * from " + NAME_TABLE;
		Cursor cursor = this.dataBase.rawQuery(queryReturnAll, null);
		// createTextByCursor closes the cursor, so it is not used again here.
		return createTextByCursor(cursor);
	}

	/**
	 * Método que devuelve el número de elementos registrados en una tabla.
	 * @return Número de elementos en la tabla.
	 */
	public int getCountTable() {
		String query = "SELECT * FROM " + NAME_TABLE;
		Cursor cursor = dataBase.rawQuery(query, null);

		int count = cursor.getCount();
		cursor.close();
		return count;

	}
	
	/**
	 * Método que define y ejecuta la query necesaria para cargar el cursor.
	 */
	public void defineQueryCursor() {
		// This must run before getNextTextByCursor; it closes any earlier cursor, leaves the new one
		// on the first row and arms firstMove only when there is such a row.
		deleteQueryCursor();
		String query = "select * from " + NAME_TABLE;
		cursor = dataBase.rawQuery(query, null);
		cursor.moveToFirst();
		firstMove = cursor.getCount() > 0;
	}
	
	/**
	 * Devuelve el siguiente texto del cursor, null en otro caso.
	 * Al final cerrará el cursor y lo pondrá a null.
	 * @return Siguiente texto del cursor, null en otro caso. 
	 */
	public Text getNextTextByCursor() {
		Text returnText = null;
		// The first call reads the row defineQueryCursor left the cursor on; each later call
		// advances before reading.
		if(cursor != null && !firstMove && cursor.moveToNext())
			returnText = new Text(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
		else {
			// firstMove lets the first call return the first row; once the rows run out the cursor
			// is closed and null returned.
			if(firstMove) {
				firstMove = false;
				returnText = new Text(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
			}
			else
			deleteQueryCursor();
		}
		return returnText;
	}
	
	/**
	 * Método que mueve el cursor a una posición y devuelve un texto.
	 * @param position Posición a la que mover el cursor.
	 * @return Nuevo texto.
	 */
	public Text getNextPos(int position) {
		Text text = null;
		
		String query = "SELECT * FROM " + NAME_TABLE;
		Cursor cursor = dataBase.rawQuery(query, null);
		// moveToPosition fails for negative or past-the-end positions, so with 3 rows positions 0
		// to 2 give a text and 3 gives null.
		if(cursor.moveToPosition(position))
		text = new Text(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
		cursor.close();

		return text;
	}
	
	/**
	 * Método para borrar el cursor actual.
	 */
	public void deleteQueryCursor() {
		if(cursor!= null) {
			cursor.close();
			cursor = null;
		}
	}
	
	/**
	 * Recupera de la tabla un texto con id dado.
	 * @param id Identificador.
	 * @return Texto encontrado, null si no hay ninguno.
	 */
	public Text getText(int id) {
        // Column order here must stay id, id_point, content, because the reads below go by index
        // 0, 1 and 2.
        Cursor cursor = dataBase.query(NAME_TABLE, new String[] { 
        		FIELD_ID,
        		FIELD_ID_POINT,
        		FIELD_CONTENT}, 
        		FIELD_ID + "=?", 
        		new String[] { String.valueOf(id) }, 
        		null, null, null, null);
        
        Text text = null;
        if (cursor != null && cursor.moveToFirst())
        	text = new Text(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
        cursor.close();
        
        return text;		
	}
	
	/**
	 * Recupera de la tabla el texto de un punto con id dado.
	 * @param idPoint Identificador.
	 * @return Texto encontrado, null si el punto no tiene texto.
	 */
	public Text getTextPoint(int idPoint) {
        // If a point has more than one text, only the first row returned is used.
        Cursor cursor = dataBase.query(NAME_TABLE, new String[] { 
        		FIELD_ID,
        		FIELD_ID_POINT,
        		FIELD_CONTENT}, 
        		FIELD_ID_POINT + "=?", 
        		new String[] { String.valueOf(idPoint) }, 
        		null, null, null, null);
        
        Text text = null;
        if (cursor != null && cursor.moveToFirst())
        	text = new Text(cursor.getInt(0), cursor.getInt(1), cursor.getString(2));
        cursor.close();
        
        return text;		
	}
	
	/**
	 * Elimina el texto de un punto y deja el punto sin tipo de contenido.
	 * @param context Contexto necesario para la modificación del punto.
	 * @param text Texto a eliminar.
	 */
	public void delete(Context context, Text text) {
		// The point is reset before its text row is deleted.
		String[] valuesToChange = { String.valueOf(text.getId()) };
		Point point = PointDB.getInstance(context).getPoint(text.getIdPoint());
		point.setType(Point.NONE);
		PointDB.getInstance(context).edit(point);
		dataBase.delete(NAME_TABLE, FIELD_ID + " =  ?", valuesToChange);
	}
	
	/**
	 * Elimina el texto de un punto.
	 * @param point Punto al que pertenece el texto.
	 */
	public void delete(Point point) {
		// Removes every text of the point and, unlike delete(Context, Text), leaves the point's
		// type as it is.
		String[] valuesToChange = { String.valueOf(point.getId()) };
		dataBase.delete(NAME_TABLE, FIELD_ID_POINT + " =  ?", valuesToChange);
	}

	/**
	 * Modifica un texto.
	 * @param text Nuevos datos del texto.
	 */
	public void edit(Text text) {
		// Only the content is written; the point a text belongs to never changes on edit.
		ContentValues values = generateEditValuesContent(text);
		String[] valuesToChange = { String.valueOf(text.getId()) };
		dataBase.update(NAME_TABLE, values, FIELD_ID + " = ?", valuesToChange);
	}

	/**
	 * Método para cerrar la conexión con la base de datos y poner la instancia de
	 * este objeto a <b>null</b>.
	 */
	public void closeConnection() {
		if (dataBase != null && dataBase.isOpen()) {
			dataBase.close();
		}

		// The next getInstance opens a new connection; references taken earlier still hold the
		// closed one.
		instance = null;
	}

	/**
	 * Método que recibe un cursor y lo transforma en una lista de textos.
	 * El cursor se cierra al terminar.
	 * @param cursor Cursor con los textos.
	 * @return Lista de textos.
	 */
	private List<Text> createTextByCursor(Cursor cursor) {
		List<Text> texts = new ArrayList<Text>();

		if ((cursor != null)) {

			try {
				// An empty result gives an empty list, and the finally block closes the cursor
				// even if a read throws.
				if (cursor.moveToFirst()) {
					do {
						Text text = new Text(cursor.getInt(0), cursor.getInt(1), 
								cursor.getString(2));
						texts.add(text);

					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		return texts;
	}

	/**
	 * Método para generar los valores necesarios para la edición del texto.
	 * @param texto Texto a editar.
	 * @return ContentValues con los valores necesarios.
	 */
	private ContentValues generateEditValuesContent(Text texto) {

		ContentValues values = new ContentValues();

		values.put(TextDB.FIELD_CONTENT, texto.getContent());

		return values;
	}

	/**
	 * Método para generar los valores necesarios para el guardado del texto.
	 * @param texto Texto a guardar.
	 * @return ContentValues con los valores necesarios.
	 */
	private ContentValues generateSaveContentValues(Text texto) {
		ContentValues values = new ContentValues();

		// The id is left out so SQLite's autoincrement assigns it.
		values.put(TextDB.FIELD_ID_POINT, texto.getIdPoint());
		values.put(TextDB.FIELD_CONTENT, texto.getContent());

		return values;
	}
}
