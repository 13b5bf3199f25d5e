/*
 * Turns positional JSON arrays from server replies into position, user point and point-value
 * objects; every field is read by fixed index.
 */
package eu.melrito.util;

import eu.melrito.model.Position;
import eu.melrito.model.UserPoint;
import eu.melrito.model.UserPointValue;

import java.util.ArrayList;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class ParseUtil {

    /**
     * Parse position from the json array
     *
     * @param jsonArr json array
     * @return position object
     * @throws JSONException json exception
     */
    public static Position parsePosition(JSONArray jsonArr) throws JSONException {
        Position position = new Position();//parse position
        // Only index 0, the time, is required; a JSONException from reading it propagates to the
        // caller.
        int i = 0;
        position.time = jsonArr.getInt(i++);
        // Later fields are optional: parsing stops at the first missing or mistyped one and keeps
        // the fields already set, so an array of a time and a name yields just those two, with the
        // rest untouched.
        try {
            position.name = jsonArr.getString(i++);
            // Index 2 is read twice, once as the id and once to derive defined; i advances only on
            // the second read, so lat and lng come from indices 3 and 4.
            position.id = jsonArr.getInt(i);

            // a position is defined when its id is positive
            position.defined = jsonArr.getInt(i++) > 0;

            position.lat = jsonArr.getDouble(i++);
            position.lng = jsonArr.getDouble(i);
        } catch (JSONException ignored){ /* Undefined position */ }

        return position;
    }

    public static UserPoint parseUserPoint(JSONArray poiJsonArr) throws JSONException {
        UserPoint userPoint = new UserPoint();//parse user point
        int i = 0;

        // Indices 0 to 9 must all exist with the right types; unlike parsePosition, any error
        // propagates.
        userPoint.setId(poiJsonArr.getInt(i++)); //0
        userPoint.setName(poiJsonArr.getString(i++));
        userPoint.setDescription(poiJsonArr.getString(i++));
        userPoint.setCity(poiJsonArr.getString(i++));
        userPoint.setStreet(poiJsonArr.getString(i++));
        userPoint.setStreetNumber(poiJsonArr.getString(i++));
        userPoint.setZip(poiJsonArr.getString(i++));

        userPoint.setPoiId(poiJsonArr.getInt(i++));
        userPoint.setShowMode(poiJsonArr.getInt(i++));
        userPoint.setRadius(poiJsonArr.getInt(i++));

        return userPoint;
    }

    public static ArrayList<UserPointValue> parsePoiList(JSONArray jsonArray) throws JSONException {
        ArrayList<UserPointValue> poiList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element must itself be an array, or the cast throws; only its first two entries
            // are read, as strings.
            JSONArray jsonArr = (JSONArray) jsonArray.get(i);
            UserPointValue item = new UserPointValue(
                    jsonArr.getString(0),
                    jsonArr.getString(1)
            );
            poiList.add(item);
        }
        return poiList;
    }
}
