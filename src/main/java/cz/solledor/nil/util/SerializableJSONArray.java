package cz.solledor.nil.util;

import java.io.Serializable;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

/**
 * A JSONArray that can be put into a Bundle as Serializable; it travels as its JSON text.
 */
public class SerializableJSONArray implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String json;
    private transient JSONArray array;

    /**
     * array may be null; getJSONArray then returns null.
     */
    public SerializableJSONArray(JSONArray array) throws JSONException {
        this.array = array;
        this.json = array == null ? null : array.toString();
    }

    public JSONArray getJSONArray() {
        if (array == null && json != null) {
            array = new JSONArray(json);
        }
        return array;
    }
}
