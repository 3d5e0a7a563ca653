/*
 * Keeps HTTP request descriptions as rows of the rkcloud_chat_http table, addressed by row id.
 * insertRequest flattens the parameter map into a JSON array of key/value objects.
 * increatedRequestId adds one to a row's request_count, and delRequest removes the row. All three
 * use the database handle passed to the constructor.
 */
package com.calvodor.chat.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvodor.chat.db.table.ChatRequests;
import com.calvodor.sdkbase.Request;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDao implements ChatRequests {

    private SQLiteDatabase db;
    private String TAG = getClass().getSimpleName();

    public RequestDao(SQLiteDatabase db){
        this.db = db;
    }

    /**
     * Stamps create_time in milliseconds and stores the method and requestType enums by name; a
     * null requesterId is stored as an empty string. It returns the new row id, or -1 when the
     * insert fails.
     */
    public long insertRequest(Request req) {
        ContentValues cv = new ContentValues();
        cv.put("url", req.url);
        cv.put("method", req.method.name());
        cv.put("create_time", System.currentTimeMillis());
        cv.put("type", req.type);
        cv.put("request_type", req.requestType.name());
        cv.put("request_id", req.requesterId == null ? "" : req.requesterId);
        // The parameter column is left unset when the map is null or empty. For example, a map
        // holding a=1 becomes [{"key":"a","value":"1"}].
        if (req.params != null && req.params.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            Iterator<Map.Entry<String, String>> iterator = req.params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key", key);
                    jsonObject.put("value", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }

            cv.put("parameter", jsonArray.toString());
        }

        return db.insert("rkcloud_chat_http", null, cv);
    }

    /**
     * Reads the current count and writes it back plus one in two separate statements, so a count
     * of 2 becomes 3. It returns the number of rows updated: 1 when the id exists, 0 when no row
     * has it.
     */
    public int increatedRequestId(long id) {
        Cursor cursor = db.query("rkcloud_chat_http", new String[]{"request_count"}, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int cnt = cursor.getInt(cursor.getColumnIndex("request_count"));
                    ContentValues cv = new ContentValues();
                    cv.put("request_count", ++cnt);
                    return db.update("rkcloud_chat_http", cv, "_id=?", new String[]{String.valueOf(id)});
                }
            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that id.
     */
    public int delRequest(long id) {
        return db.delete("rkcloud_chat_http", "_id=?", new String[]{String.valueOf(id)});
    }

}
