package com.pridazo.pointfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * This classes make the persistence system of image tale. Make all operations,
 * as save, edit, select and delete.
 * 
 */
public class ImageDB {

	/**
	 * Field name to table identifier.
	 */
	public static final String FIELD_ID = "id";
	/**
	 * Field name to table uri.
	 */
	public static final String FIELD_URI = "uri";
	/**
	 * Field name to table height.
	 */
	public static final String FIELD_HEIGHT = "height";
	/**
	 * Field name to table width.
	 */
	public static final String FIELD_WIDTH = "width";
	/**
	 * Table name.
	 */
	public static final String NAME_TABLE = "image";
	/**
	 * SQL script to make table.
	 */
	public static final String SCRIPT_CREATE_TABLE_IMAGE = " create table "
			+ NAME_TABLE + "(" + FIELD_ID
			+ " integer primary key autoincrement, " + FIELD_URI
			+ " text not null, " + FIELD_HEIGHT + " integer not null, "
			+ FIELD_WIDTH + " integer not null)";
	/**
	 * SQL script to delete the table.
	 */
	public static final String SCRIPT_DELETE_TABLE = "drop table if exists "
			+ NAME_TABLE;
	/**
	 * Table version.
	 */
	public static final int VERSION = 1;

	private SQLiteDatabase dataBase = null;
	private static ImageDB instance;

	// -------------------------Related methods of the query cursor---------------------------------

	private Cursor cursor;
	private boolean firstMove;

	/**
	 * Instance the database object.
	 * 
	 * @param context
	 *            context of the caller method
	 */
	private ImageDB(Context context) {
		PersistenceHelper persistenceHelper = new PersistenceHelper(context,
				NAME_TABLE, VERSION, SCRIPT_CREATE_TABLE_IMAGE,
				SCRIPT_DELETE_TABLE);
		dataBase = persistenceHelper.getWritableDatabase();
	}

	/**
	 * Define the unique database intance.
	 * 
	 * @param context
	 *            context of the caller method
	 * @return the database access
	 */
	public static ImageDB getInstance(Context context) {
		if (instance == null) {
			instance = new ImageDB(context);
		}
		return instance;
	}

	/**
	 * Save the image in image table.
	 * 
	 * @param entidade
	 *            image
	 * @return last image ID
	 */
	public long save(Image entidade) {
		ContentValues values = generateSaveContentValues(entidade);
		return dataBase.insert(NAME_TABLE, null, values);
	}

	/**
	 * Query and return all images in the table.
	 * 
	 * @return image list
	 */
	public List<Image> recoverAll() {
		String queryReturnAll = "select * from " + NAME_TABLE;
		Cursor cursor = dataBase.rawQuery(queryReturnAll, null);
		return createImageByCursor(cursor);
	}

	/**
	 * Make a query about an image on the table. and define the cursor to walk
	 * through the values, closing the cursor defined before.
	 */
	public void defineQueryCursor() {
		deleteQueryCursor();
		String inicioQuery = "select * from " + NAME_TABLE;
		cursor = dataBase.rawQuery(inicioQuery, null);
	}

	/**
	 * Return the image in a specific position.
	 */
	public Image getByPosition(int pos) {
		Image entidade;
		if (cursor.moveToPosition(pos)) {
			int resultId = cursor.getInt(0);
			String resultUri = cursor.getString(1);
			int resultHeight = cursor.getInt(2);
			int resultWidth = cursor.getInt(3);
			entidade = new Image(resultId, resultUri, resultHeight, resultWidth);

		} else
			entidade = null;

		return entidade;
	}

	/**
	 * Return the next image in the query by cursor.
	 */
	public Image getNextImageByCursor() {
		Image entidade;

		if (cursor != null && cursor.moveToNext()) {
			int resultId = cursor.getInt(0);
			String resultUri = cursor.getString(1);
			int resultHeight = cursor.getInt(2);
			int resultWidth = cursor.getInt(3);
			entidade = new Image(resultId, resultUri, resultHeight, resultWidth);

		} else if (firstMove) {
			firstMove = false;

			int resultId = cursor.getInt(0);
			String resultUri = cursor.getString(1);
			int resultHeight = cursor.getInt(2);
			int resultWidth = cursor.getInt(3);
			entidade = new Image(resultId, resultUri, resultHeight, resultWidth);

		} else {
			deleteQueryCursor();
			entidade = null;
		}

		return entidade;
	}

	/**
	 * Close and release the query cursor.
	 */
	public void deleteQueryCursor() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	// -------------------------Unrelated methods of the query cursor--------------------------

	/**
	 * Get a image from table by id.
	 * 
	 * @param id
	 *            value to find.
	 * @return image finded.
	 */
	public Image getImage(int id) {
		Cursor cursor = dataBase.query(NAME_TABLE, new String[] { FIELD_ID,
				FIELD_URI, FIELD_HEIGHT, FIELD_WIDTH },
				FIELD_ID + "=?", new String[] { String.valueOf(id) }, null,
				null, null, null);
		Image image;
		if (cursor.getCount() == 0) { // nenhum elemento
			image = null;

		} else {
			cursor.moveToFirst();
			image = new Image(cursor.getInt(0), cursor.getString(1),
					cursor.getInt(2), cursor.getInt(3));
		}
		cursor.close();
		return image;
	}

	/**
	 * Delete the register in the database and in system file all its elements
	 * 
	 * @param img
	 *            image to remove.
	 */
	public void delete(Image img) {
		String[] valoresParaAlterar = { String.valueOf(img.getId()) };

		Image.delete(img); // delete the image in the system file

		dataBase.delete(NAME_TABLE,
				FIELD_ID + " =  ?",
				valoresParaAlterar);
	}

	/**
	 * Edit the image in the table.
	 * 
	 * @param entidade
	 *            image to change.
	 */
	public void edit(Image entidade) {
		ContentValues values = generateEditContentValues(entidade);

		String[] valueId = { String.valueOf(entidade.getId()) };

		dataBase.update(NAME_TABLE, values, FIELD_ID + " = ?",
				valueId);
	}

	/**
	 * Allow close the data base file. Clean singleton instance attribute to
	 * force create a new one in the next time.
	 */
	public void closeConnection() {
		if (dataBase != null && dataBase.isOpen()) {
			dataBase.close();
		}
		instance = null;
	}

	/**
	 * Generate a list of images by a cursor.
	 * 
	 * @param cursor
	 *            cursor with the image list
	 * @return list of images
	 */

	private List<Image> createImageByCursor(Cursor cursor) {
		List<Image> images = new ArrayList<Image>();
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						Image image = new Image(cursor.getInt(0),
								cursor.getString(1), cursor.getInt(2),
								cursor.getInt(3));
						images.add(image);

					} while (cursor.moveToNext());
				}

			} finally {
				cursor.close();
			}
		}
		return images;
	}

	/**
	 * Generate a values to change the image on the table.
	 * 
	 * @param entidade
	 *            object to get the values
	 * @return values changed
	 */
	private ContentValues generateEditContentValues(Image entidade) {
		ContentValues values = new ContentValues();
		values.put(FIELD_URI, entidade.getUri());
		values.put(FIELD_HEIGHT, entidade.getHeight());
		values.put(FIELD_WIDTH, entidade.getWidth());
		return values;
	}

	/**
	 * Generate a values to save the image on the table.
	 * 
	 * @param entidade
	 *            object to get the values
	 * @return values to save
	 */
	private ContentValues generateSaveContentValues(Image entidade) {
		ContentValues values = new ContentValues();
		values.put(FIELD_URI, entidade.getUri());
		values.put(FIELD_HEIGHT, entidade.getHeight());
		values.put(FIELD_WIDTH, entidade.getWidth());
		return values;
	}

}
