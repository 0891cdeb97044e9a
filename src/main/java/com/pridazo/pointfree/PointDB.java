/*
 * Stores map points in a SQLite table and rebuilds Point objects from its rows. One shared
 * instance keeps a writable database obtained through PersistenceHelper. Every read builds a Point
 * from column indexes, so the column order of the create script must match the argument order of
 * the Point constructor. Rows can be read all at once, by position, by id or by project, or one at
 * a time through a shared cursor that defineQueryCursor opens and getNextPointByCursor walks and
 * then closes. Deleting one point, or all points of a project, first removes the audio or text
 * record tied to each point.
 */
package com.pridazo.pointfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PointDB {

    public static final String NAME_TABLE = "point";
    public static final String FIELD_ID = "id";
    public static final String FIELD_ID_PROJECT = "id_project";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_PX = "px";
    public static final String FIELD_PY = "py";
    public static final String FIELD_SCREEN_SCALE = "screen_scale";
    public static final String FIELD_SCALE_FACTOR = "scale_factor";
    public static final String FIELD_BORN_SCREEN_SCALE = "born_screen_scale";
    public static final String FIELD_ORIGIN_DISTANCE_X = "origin_distance_x";
    public static final String FIELD_ORIGIN_DISTANCE_Y = "origin_distance_y";
    public static final String FIELD_RADIUS = "radius";
    /**
     * This column order fixes the indexes 0 to 10 that every reader here uses: id, id_project,
     * type, px, py, screen_scale, scale_factor, born_screen_scale, origin_distance_x,
     * origin_distance_y and radius. id_project is declared as a foreign key to the id column of
     * the project table.
     */
    public static final String SCRIPT_CREATE_TABLE_POINT = "create table "+NAME_TABLE+"("+
        FIELD_ID+" integer primary key autoincrement ,"+
        FIELD_ID_PROJECT+" integer not null,"+
        FIELD_TYPE+" integer not null,"+
        FIELD_PX+" float not null,"+
        FIELD_PY+" float not null,"+
        FIELD_SCREEN_SCALE+" float not null,"+
        FIELD_SCALE_FACTOR+" float not null,"+
        FIELD_BORN_SCREEN_SCALE+" float not null,"+
        FIELD_ORIGIN_DISTANCE_X+" float not null,"+
        FIELD_ORIGIN_DISTANCE_Y+" float not null,"+
        FIELD_RADIUS+" float not null,"+
        "foreign key("+FIELD_ID_PROJECT+") references "+ProjectDB.NAME_TABLE+"("+ProjectDB.FIELD_ID+"))";


    public static final String SCRIPT_DELETE_TABLE = "drop table if exists "+NAME_TABLE;
    public static final int VERSION = 1;

    /**
     * Single shared instance. getInstance sets it and closeConnection clears it, so the next
     * getInstance after a close opens a new connection.
     */
    private static PointDB instance;
    private SQLiteDatabase dataBase = null;
    /**
     * Shared cursor for defineQueryCursor and getNextPointByCursor only, and null when no walk is
     * in progress. The other reads open and close their own local cursors.
     */
    private Cursor cursor;
    /**
     * True only between defineQueryCursor on a non-empty table and the next getNextPointByCursor
     * call. It tells that call to read the current row instead of advancing.
     */
    private boolean firstMove;

    private PointDB(Context context){
        // The helper is built from this table's name, version and scripts. The writable database
        // it returns is kept for the life of the instance.
        PersistenceHelper persistencia = new PersistenceHelper(context,NAME_TABLE,VERSION,SCRIPT_CREATE_TABLE_POINT,SCRIPT_DELETE_TABLE);
        dataBase = persistencia.getWritableDatabase();
    }

    /**
     * Creates the instance lazily on the first call. Later calls ignore their context and return
     * the same object until closeConnection.
     */
    public static PointDB getInstance(Context context){
        if (instance==null){
            instance=new PointDB(context);
        }
        return instance;
    }

    /**
     * The id column is left out of the values, so SQLite assigns it through autoincrement. insert
     * returns the new row id, or -1 when the insert fails.
     */
    public long save(Point point) {
        ContentValues values = generateSaveContentValues(point);
        return dataBase.insert(NAME_TABLE, null, values);
    }

    /**
     * The whole table goes through createPointByCursor, which closes the cursor. An empty table
     * gives an empty list.
     */
    public List<Point> recoverAll(){
        String queryReturnAll = "SELECT * FROM "+NAME_TABLE;
        Cursor cursor =dataBase.rawQuery(queryReturnAll,null);
        return createPointByCursor(cursor);
    }

    /**
     * Counts rows by running the full select and reading the cursor's row count, then closes that
     * cursor.
     */
    public int getCountTable(){
        String inicioQuery = "SELECT * FROM " + NAME_TABLE;
        Cursor localCursor = dataBase.rawQuery(inicioQuery,null);
        int count = localCursor.getCount();
        localCursor.close();
        return count;
    }

    /**
     * Closes and replaces the shared cursor, places it on the first row and arms firstMove when
     * there is one; call this before getNextPointByCursor.
     */
    public void defineQueryCursor(){
        deleteQueryCursor();
        String inicioQuery = "SELECT * FROM " + NAME_TABLE;
        cursor = dataBase.rawQuery(inicioQuery,null);
        cursor.moveToFirst();
        firstMove = cursor.getCount() > 0;
    }

    /**
     * Steps through the shared cursor opened by defineQueryCursor: the first call reads the row it
     * was left on, each later call advances first.
     */
    public Point getNextPointByCursor(){
        Point point;
        // This is the advancing path, used once firstMove is cleared: each call moves one row on
        // and reads that row.
        if(cursor!=null && !firstMove && cursor.moveToNext()){
            point = new Point(cursor.getInt(0),cursor.getInt(1),(byte)cursor.getInt(2)
                    ,cursor.getFloat(3),cursor.getFloat(4)
                    ,cursor.getFloat(5),cursor.getFloat(6)
                    ,cursor.getFloat(7),cursor.getFloat(8)
                    ,cursor.getFloat(9),cursor.getFloat(10));
        }else{
            // Example with three rows: the first call takes this branch and reads row 0, the next
            // two calls advance to rows 1 and 2, and the fourth call fails moveToNext, closes the
            // cursor and returns null. An empty table returns null on the first call.
            if(firstMove){
                firstMove = false;
                point = new Point(cursor.getInt(0),cursor.getInt(1),(byte)cursor.getInt(2)
                        ,cursor.getFloat(3),cursor.getFloat(4)
                        ,cursor.getFloat(5),cursor.getFloat(6)
                        ,cursor.getFloat(7),cursor.getFloat(8)
                        ,cursor.getFloat(9),cursor.getFloat(10));
            }else{
                // Closing the cursor here ends the walk. Later calls keep returning null until
                // defineQueryCursor runs again.
                deleteQueryCursor();
                point = null;
            }
        }
        return point;
    }

    /**
     * Returns an open cursor over all points of project id, already placed on its first row, and
     * the caller must close it. The columns are requested in table order, so getPoint(Cursor) can
     * read them by index.
     */
    public Cursor getPointsCursor(int id){
        Cursor cursor = dataBase.query(NAME_TABLE, new String[]{FIELD_ID, FIELD_ID_PROJECT,FIELD_TYPE,
                        FIELD_PX,FIELD_PY,FIELD_SCREEN_SCALE,FIELD_SCALE_FACTOR,FIELD_BORN_SCREEN_SCALE,
                        FIELD_ORIGIN_DISTANCE_X,FIELD_ORIGIN_DISTANCE_Y,FIELD_RADIUS}, FIELD_ID_PROJECT+"=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null){
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * pos is a zero-based row index in the unordered full select, not an id. A position outside 0
     * to count-1 makes moveToPosition fail and yields null. The cursor is closed in both cases.
     */
    public Point getByPos(int pos){
        Point point = null;
        String inicioQuery = "SELECT * FROM " + NAME_TABLE;
        Cursor localCursor = dataBase.rawQuery(inicioQuery,null);
        if(localCursor.moveToPosition(pos)){
            point = new Point(localCursor.getInt(0),localCursor.getInt(1),(byte)localCursor.getInt(2)
                    ,localCursor.getFloat(3),localCursor.getFloat(4)
                    ,localCursor.getFloat(5),localCursor.getFloat(6)
                    ,localCursor.getFloat(7),localCursor.getFloat(8)
                    ,localCursor.getFloat(9),localCursor.getFloat(10));
        }
        localCursor.close();
        return point;
    }

    /**
     * Reads the row the cursor currently sits on without moving or closing it, so the caller
     * positions and owns the cursor.
     */
    public Point getPoint(Cursor cursor){
        return new Point(cursor.getInt(0),cursor.getInt(1),(byte)cursor.getInt(2)
                ,cursor.getFloat(3),cursor.getFloat(4)
                ,cursor.getFloat(5),cursor.getFloat(6)
                ,cursor.getFloat(7),cursor.getFloat(8)
                ,cursor.getFloat(9),cursor.getFloat(10));
    }

    /**
     * Closes the shared walk cursor if one is open and sets it to null, so a second call does
     * nothing.
     */
    public void deleteQueryCursor(){
        if(cursor!=null){
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Expects a row with this id to exist, because the Point is read from the first row of the
     * result. The cursor is closed before returning.
     */
    public Point getPoint(int id){
        Cursor cursor = dataBase.query(NAME_TABLE, new String[]{FIELD_ID, FIELD_ID_PROJECT,FIELD_TYPE,
                        FIELD_PX,FIELD_PY,FIELD_SCREEN_SCALE,FIELD_SCALE_FACTOR,FIELD_BORN_SCREEN_SCALE,
                        FIELD_ORIGIN_DISTANCE_X,FIELD_ORIGIN_DISTANCE_Y,FIELD_RADIUS}, FIELD_ID+"=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        if (cursor != null){
            cursor.moveToFirst();
        }
        Point point = new Point(cursor.getInt(0),cursor.getInt(1),(byte)cursor.getInt(2)
                ,cursor.getFloat(3),cursor.getFloat(4)
                ,cursor.getFloat(5),cursor.getFloat(6)
                ,cursor.getFloat(7),cursor.getFloat(8)
                ,cursor.getFloat(9),cursor.getFloat(10));
        cursor.close();
        return point;
    }

    /**
     * Removes the dependent audio or text record first, then the point row by id. For points of
     * any other type, no dependent record is removed here.
     */
    public void delete(Context context, Point point) {
        final String[] valoresParaSubstituir = {String.valueOf(point.getId())};
        // 1 = ponto de audio, 2 = ponto de texto
        switch (point.getType()){
            case Point.AUDIO:
                AudioDB.getInstance(context).delete(point);
                break;
            case Point.TEXT:
                TextDB.getInstance(context).delete(point);
                break;
        }
        dataBase.delete(NAME_TABLE, "id =  ?", valoresParaSubstituir);
    }

    /**
     * Visits every point of the project so that each audio or text record is removed. The cursor
     * is closed in finally even if one of those deletes throws. Then a single delete removes all
     * of the project's point rows.
     */
    public void deletePoints(Context context,int id_projeto) {
        final String[] valoresParaSubstituir = {String.valueOf(id_projeto)};
        Cursor cursor = getPointsCursor(id_projeto);
        try{
            // getPointsCursor has already moved to the first row. moveToFirst returns false for a
            // project with no points, so the loop is skipped.
            if (cursor.moveToFirst()){
                do {
                    Point point = new Point(cursor.getInt(0),cursor.getInt(1),(byte)cursor.getInt(2)
                            ,cursor.getFloat(3),cursor.getFloat(4)
                            ,cursor.getFloat(5),cursor.getFloat(6)
                            ,cursor.getFloat(7),cursor.getFloat(8)
                            ,cursor.getFloat(9),cursor.getFloat(10));
                    switch (point.getType()){
                        case Point.AUDIO:
                            AudioDB.getInstance(context).delete(point);
                            break;
                        case Point.TEXT:
                            TextDB.getInstance(context).delete(point);
                            break;
                    }
                }while(cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }

        dataBase.delete(NAME_TABLE, "id_project =  ?", valoresParaSubstituir);
    }

    /**
     * id_project is not among the edit values, so an edit cannot move a point to another project.
     * The row is matched by id.
     */
    public void edit(Point point) {
        ContentValues values = generateEditContentValues(point);
        String[] valoresParaSubstituir = {String.valueOf(point.getId())};
        dataBase.update(NAME_TABLE, values, "id = ?", valoresParaSubstituir);
    }

    /**
     * Closes the database and clears the singleton, so the next getInstance builds a new helper
     * and connection. Instances obtained earlier hold the closed database.
     */
    public void closeConnection(){
        if(dataBase!=null && dataBase.isOpen()){
            dataBase.close();
        }
        instance = null;
    }

    /**
     * Builds one Point per row in cursor order and closes the cursor in finally. A null or empty
     * cursor gives an empty list.
     */
    private List<Point> createPointByCursor(Cursor cursor){
        List<Point> points = new ArrayList<>();
        if(cursor!=null){
            try{
                if (cursor.moveToFirst()){
                    do {
                        Point point = new Point(cursor.getInt(0),cursor.getInt(1),(byte)cursor.getInt(2)
                                ,cursor.getFloat(3),cursor.getFloat(4)
                                ,cursor.getFloat(5),cursor.getFloat(6)
                                ,cursor.getFloat(7),cursor.getFloat(8)
                                ,cursor.getFloat(9),cursor.getFloat(10));
                        points.add(point);
                    }while(cursor.moveToNext());
                }
            }finally {
                cursor.close();
            }
        }

        return points;
    }

    private ContentValues generateEditContentValues(Point point){
        ContentValues values = new ContentValues();
        values.put(FIELD_TYPE,point.getType());
        values.put(FIELD_PX,point.getPx());
        values.put(FIELD_PY,point.getPy());
        values.put(FIELD_SCREEN_SCALE,point.getScreenScale());
        values.put(FIELD_SCALE_FACTOR,point.getScaleFactor());
        values.put(FIELD_BORN_SCREEN_SCALE,point.getBornScreenScale());
        values.put(FIELD_ORIGIN_DISTANCE_X,point.getOriginDistanceX());
        values.put(FIELD_ORIGIN_DISTANCE_Y,point.getOriginDistanceY());
        values.put(FIELD_RADIUS,point.getRadius());
        return values;
    }

    /**
     * Fills every column except id, which the autoincrement key supplies. These values differ from
     * the edit values only by id_project.
     */
    private ContentValues generateSaveContentValues(Point point){
        ContentValues values = new ContentValues();
        values.put(FIELD_ID_PROJECT,point.getIdProject());
        values.put(FIELD_TYPE,point.getType());
        values.put(FIELD_PX,point.getPx());
        values.put(FIELD_PY,point.getPy());
        values.put(FIELD_SCREEN_SCALE,point.getScreenScale());
        values.put(FIELD_SCALE_FACTOR,point.getScaleFactor());
        values.put(FIELD_BORN_SCREEN_SCALE,point.getBornScreenScale());
        values.put(FIELD_ORIGIN_DISTANCE_X,point.getOriginDistanceX());
        values.put(FIELD_ORIGIN_DISTANCE_Y,point.getOriginDistanceY());
        values.put(FIELD_RADIUS,point.getRadius());
        return values;
    }
}
