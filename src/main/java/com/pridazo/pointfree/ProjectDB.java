/*
 * Stores projects in a SQLite table through one shared instance that holds a writable database.
 * Rows become Project objects again by column indexes 0 to 6, which follow the column order of the
 * create script. Besides list and by-id reads, a shared cursor opened by defineQueryCursor serves
 * counting, positional reads and step-by-step reading, until deleteQueryCursor or the end of a
 * walk closes it. Deleting a project also removes its image through ImageDB and its points through
 * PointDB.
 */
package com.pridazo.pointfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ProjectDB {

    public static final int VERSION = 1;
    public static final String NAME_TABLE = "project";
    public static final String FIELD_ID = "id";
    public static final String FIELD_ID_IMAGE = "id_image";
    public static final String CAMPO_SCREEN_WIDTH = "screen_width";
    public static final String CAMPO_SCREEN_HEIGHT = "screen_height";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_AUTHOR="author";
    public static final String FIELD_DATE_TIME= "date_time";
    /**
     * This column order fixes the read indexes: id, id_image, screen_width, screen_height, name,
     * author and date_time. name holds up to the 30 chars that Project keeps, and date_time
     * receives Project's millisecond long.
     */
    public static final String SCRIPT_CREATE_TABLE_PROJECT = "create table "+NAME_TABLE+
            "("+FIELD_ID+" integer primary key autoincrement" +
            " ,"+FIELD_ID_IMAGE+" interger not null" +
            " ,"+CAMPO_SCREEN_WIDTH+" float not null" +
            " ,"+CAMPO_SCREEN_HEIGHT+" float  not null" +
            " ,"+FIELD_NAME+" varchar(30) not null" +
            " ,"+FIELD_AUTHOR+" varchar(50)" +
            " ,"+FIELD_DATE_TIME+" datetime not null" +
            " ,foreign key("+FIELD_ID_IMAGE+") references image(id))";
    public static final String SCRIPT_DELETE_TABLE = "drop table if exists "+NAME_TABLE;

    private static ProjectDB instance;
    private SQLiteDatabase dataBase = null;
    /**
     * Shared cursor for the positional and step-by-step reads. getCountTable and hasProject call
     * it directly, so defineQueryCursor must run before them.
     */
    private Cursor cursor;
    private boolean firstMove;

    private ProjectDB(Context context){
        PersistenceHelper persistencia = new PersistenceHelper(context, NAME_TABLE,VERSION,SCRIPT_CREATE_TABLE_PROJECT,SCRIPT_DELETE_TABLE);
        dataBase = persistencia.getWritableDatabase();
    }

    /**
     * Creates the instance lazily on the first call. Later calls ignore their context until
     * closeConnection clears the instance.
     */
    public static ProjectDB getInstance(Context context){
        if (instance==null){
            instance = new ProjectDB(context);
        }
        return instance;
    }

    /**
     * id is left to the autoincrement key. Returns the new row id, or -1 on failure.
     */
    public long save(Project project) {
        ContentValues values = generateSaveContentValues(project);
        return dataBase.insert(NAME_TABLE, null, values);
    }

    public List<Project> recoverAll(){
        String queryReturnAll = "SELECT * FROM "+NAME_TABLE;
        Cursor localcursor = dataBase.rawQuery(queryReturnAll,null);
        return createProjectByCursor(localcursor);
    }

    /**
     * Unlike the point version, this leaves the cursor before its first row, so the first
     * moveToNext in getNextProjectbyCursor lands on row 0.
     */
    public void defineQueryCursor(){
        String query = "SELECT * FROM " + NAME_TABLE;
        cursor = dataBase.rawQuery(query,null);
    }

    /**
     * Counts the rows of the shared cursor, so the result reflects the table as of the last
     * defineQueryCursor.
     */
    public int getCountTable(){
        return cursor.getCount();
    }

    public boolean hasProject(){
        return cursor.getCount() > 0;
    }

    /**
     * Moves the shared cursor to a zero-based position without closing it. A missing cursor or an
     * out-of-range position gives null. This move also changes where getNextProjectbyCursor
     * continues from.
     */
    public Project getByPosition(int position){
        Project project = null;
        if(cursor != null && cursor.moveToPosition(position)){
            project = new Project(cursor.getInt(0),cursor.getInt(1)
                    ,cursor.getFloat(2),cursor.getFloat(3), cursor.getString(4)
                    ,cursor.getString(5),cursor.getLong(6));
        }
        return project;
    }

    /**
     * Each call advances the shared cursor one row and reads that row. When no row remains it
     * closes the cursor and returns null, and with no cursor open it returns null. Example: two
     * rows give project 0, then project 1, then null.
     */
    public Project getNextProjectbyCursor(){
        Project project = null;
        if(cursor!=null && cursor.moveToNext()){
            project = new Project(cursor.getInt(0),cursor.getInt(1)
                    ,cursor.getFloat(2),cursor.getFloat(3), cursor.getString(4)
                    ,cursor.getString(5),cursor.getLong(6));
        }else{
            if(firstMove){
                firstMove = false;
                project = new Project(cursor.getInt(0),cursor.getInt(1)
                        ,cursor.getFloat(2),cursor.getFloat(3), cursor.getString(4)
                        ,cursor.getString(5),cursor.getLong(6));
            }else{
                deleteQueryCursor();
            }
        }
        return project;
    }


    public void deleteQueryCursor(){
        if(cursor!=null){
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Expects an existing id. The project is read from the first row of the result, and the cursor
     * is closed before returning.
     */
    public Project getProject(int id){
        Cursor cursor = dataBase.query(NAME_TABLE, new String[]{FIELD_ID, FIELD_ID_IMAGE,CAMPO_SCREEN_WIDTH,
                        CAMPO_SCREEN_HEIGHT,FIELD_NAME, FIELD_AUTHOR,FIELD_DATE_TIME}, FIELD_ID+"=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null){
            cursor.moveToFirst();
        }
        Project project = new Project(cursor.getInt(0),cursor.getInt(1)
                ,cursor.getFloat(2),cursor.getFloat(3), cursor.getString(4)
                ,cursor.getString(5),cursor.getLong(6));
        cursor.close();
        return project;
    }

    /**
     * Removes the project's image and its points before the project row itself. PointDB's delete
     * also removes each point's audio or text record.
     */
    public void delete(Context context,Project project) {
        final String[] valoresParaSubstituir = {String.valueOf(project.getId())};
        Image img = ImageDB.getInstance(context).getImage(project.getIdImage());
        ImageDB.getInstance(context).delete(img);
        PointDB.getInstance(context).deletePoints(context, project.getId());
        dataBase.delete(NAME_TABLE, "id =  ?", valoresParaSubstituir);
    }

    /**
     * id_image is not updated, so an edit keeps the project's image. The row is matched by id.
     */
    public void edit(Project project) {
        ContentValues values = generateEditValuesContent(project);
        String[] valoresParaSubstituir = {String.valueOf(project.getId())};
        dataBase.update(NAME_TABLE, values, "id = ?", valoresParaSubstituir);
    }

    /**
     * Closes the connection and clears the singleton, so the next getInstance opens a new
     * connection.
     */
    public void closeConnection(){
        if(dataBase!=null && dataBase.isOpen()){
            dataBase.close();
        }
        instance = null;
    }

    //----------------------------------PRIVATE AREA

    private List<Project> createProjectByCursor(Cursor cursor){
        // Builds one Project per row in cursor order and closes the cursor in finally. A null or
        // empty cursor gives an empty list.
        List<Project> projects = new ArrayList<>();
        if(cursor!=null){
            try {
                if (cursor.moveToFirst()) {
                    do {
                        Project project = new Project(cursor.getInt(0), cursor.getInt(1), cursor.getFloat(2), cursor.getFloat(3),
                                cursor.getString(4), cursor.getString(5), cursor.getLong(6));
                        projects.add(project);
                    } while (cursor.moveToNext());
                }
            }finally {
                cursor.close();
            }
        }

        return projects;
    }

    private ContentValues generateEditValuesContent(Project project){
        ContentValues values = new ContentValues();
        values.put(CAMPO_SCREEN_HEIGHT,project.getScreenHeight());
        values.put(CAMPO_SCREEN_WIDTH,project.getScreenWidth());
        values.put(FIELD_NAME,project.getNameString());
        values.put(FIELD_DATE_TIME,project.getDateTime());
        values.put(FIELD_AUTHOR,project.getAuthorString());
        return values;
    }

    /**
     * Fills every column except the autoincrement id. The timestamp is stored as Project's
     * millisecond long.
     */
    private ContentValues generateSaveContentValues(Project project){
        ContentValues values = new ContentValues();
        values.put(FIELD_NAME,project.getNameString());
        values.put(FIELD_ID_IMAGE,project.getIdImage());
        values.put(FIELD_DATE_TIME,project.getDateTime());
        values.put(CAMPO_SCREEN_HEIGHT,project.getScreenHeight());
        values.put(CAMPO_SCREEN_WIDTH,project.getScreenWidth());
        values.put(FIELD_AUTHOR,project.getAuthorString());
        return values;
    }
}
