package brivinex.scribe_r.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * DESCRIPTION:
 * A small store for lists of strings (for example the chosen image paths under "IMAGES"), kept in
 * its own preferences file so that clear() does not touch the app's settings.
 */
public class TinyDB {

    /** Name of the preferences file that holds the lists */
    private static final String PREFS_NAME = "TinyDB";

    private final SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the list under the key, replacing what was there. The list is kept as a JSON array,
     * so the strings may hold any character.
     * @param key  : the name of the list
     * @param list : the strings to keep, in order
     */
    public void putList(String key, ArrayList<String> list) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            array.put(list.get(i));
        }
        preferences.edit().putString(key, array.toString()).commit();
    }

    /**
     * Returns the list stored under the key in the order it was put, or an empty list when there is
     * none.
     * @param key : the name of the list
     */
    public ArrayList<String> getList(String key) {
        ArrayList<String> list = new ArrayList<>();
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Removes every list this store keeps.
     */
    public void clear() {
        preferences.edit().clear().commit();
    }
}
