package brivinex.scribe_r.views;

import android.content.Context;

import brivinex.scribe_r.data.DB.MyRecordingsDB;

/**
 *  A wrapper for the database used to store items for My Recordings
 */
public class MyRecordsDBHelper {

    /**
     * Each call opens its own MyRecordingsDB connection and closes it before returning, so no
     * connection is held between calls.
     */
    public void insertintoDB(Context context, String title, String path, String date) {

        MyRecordingsDB myRecordingsDB = new MyRecordingsDB(context);
        myRecordingsDB.open();
        myRecordingsDB.insertData(title, path, date);
        myRecordingsDB.close();
    }

    /**
     * Removes the rows with this date, using the same open and close pattern as insertintoDB.
     */
    public void deletefromDB(Context context, String date) {

        MyRecordingsDB myRecordingsDB = new MyRecordingsDB(context);
        myRecordingsDB.open();
        myRecordingsDB.deleterow(date);
        myRecordingsDB.close();


    }
}
