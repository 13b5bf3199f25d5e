package eu.melrito.model;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

/**
 * A user of the group, from the user list row [int id, string name].
 */
public class User {
    public int id;
    public String name;

    public User(JSONArray row) throws JSONException {
        id = row.getInt(0);
        name = row.getString(1);
    }

    public String getName() {
        return name;
    }
}
