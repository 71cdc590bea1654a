/*
 * Wraps a SQLite database holding one "recordings" table with title, path and date text columns
 * plus an autoincrement _id. A caller constructs the object, calls open() so that db is set before
 * any query, insert or delete, and calls close() when done. insertData skips titles that are
 * already stored. Both query methods return cursors ordered newest _id first, and the caller must
 * close them.
 */
package brivinex.scribe_r.data.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyRecordingsDB {
    private static final String DATABASE_NAME="notestable.db.myrecordings";
    private static final String TABLE_NAME="recordings";
    private static final int DATABASE_VERSION=1;
    private static final String COLUMNTITLE="title";
    private static final String COLUMNPATH="path";
    private static final String COLUMNDATE="date";
    /**
     * Created in the constructor. db stays null until open() runs.
     */
    DatabaseHelper dbhelper;
    Context ctx;
    SQLiteDatabase db;

    public MyRecordingsDB(Context ctx){
        this.ctx=ctx;
        dbhelper=new DatabaseHelper(ctx);
    }
    /**
     * Returns this so that construction and opening can be chained. getWritableDatabase creates or
     * upgrades the file on first use.
     */
    public MyRecordingsDB open(){
        db=dbhelper.getWritableDatabase();
        return  this;
    }
    public void close(){
        dbhelper.close();
    }
    public long insertData(String Title,String path,String Date){
        ContentValues cont=new ContentValues();
        cont.clear();
        cont.put("title",Title);
        cont.put("path",path);
        cont.put("date",Date);
        // If any row already has this title, nothing is inserted and 0 is returned. Otherwise the
        // new row id is returned, and since autoincrement ids start at 1 it never equals 0.
        // insertOrThrow throws SQLException on failure rather than returning -1.
        Cursor ck=returnTitleData(Title);
        int count=ck.getCount();
        ck.close();

        if (count==0){
            return db.insertOrThrow(TABLE_NAME,null,cont);
        }
        return 0;
    }

    public Cursor returnTitleData(String Title){
        String[] whereArgs = new String[] {Title};
        // The title is matched exactly through a bound argument, so quotes in it need no escaping.
        Cursor cursor=db.query(
                TABLE_NAME,//table name
                null,//columns
                COLUMNTITLE+" = ?",//selection
                whereArgs,//selctionargs
                null,
                null,
                "_id DESC"

        );
        return cursor;
    }

    public Cursor queryAll() {

        Cursor cursor = db.query(
                TABLE_NAME,//table name
                null,//columns
                null,//selection
                null,//selctionargs
                null,
                null,
                "_id DESC"

        );
        return cursor;
    }
    public boolean deleterow(String date){
        String[] whereArgs = new String[] {date};
        // Removes every row whose date text equals the argument, and returns true if at least one
        // was removed.
        return db.delete(TABLE_NAME, COLUMNDATE + " = ?", whereArgs) > 0;
    }
    public int deleteAll() {
        // Returns how many rows were removed.
        return db.delete(TABLE_NAME, null, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * The table name is written out literally here and must match TABLE_NAME.
         */
        String CREATE_TABLE="CREATE TABLE recordings( _id integer primary key autoincrement,"+
                COLUMNTITLE+" TEXT,"+COLUMNPATH+" TEXT,"+COLUMNDATE+" TEXT"+");";

        public DatabaseHelper(Context ctx){
            super(ctx,DATABASE_NAME,null,DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try{
                db.execSQL(CREATE_TABLE);
            }catch(SQLException e){
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int version) {

            // Any version change drops the table with all its rows and then recreates it empty.
            db.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME);
            onCreate(db);
        }
    }
}
