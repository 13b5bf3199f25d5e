/*
 * Builds an action button from a five-element JSON array and turns its numeric state and type into
 * display values. Fields are read by position: id, type, name, color, state. getBorderColor groups
 * states 1–9 into gray, green, red or blue and returns transparent for any other state. getIcon
 * picks drawables for types 1, 3 and 6 and a default otherwise. showProgress is true for states 2
 * and 5.
 */
package eu.melrito.model;

import android.graphics.Color;

import cz.solledor.nil.util.Formater;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

public class ActionButton {

	public int id;
	public int type;
	public String name;
	public int color;
	public int state;

	public ActionButton(JSONArray json) throws JSONException {
		id = json.getInt(0);
		type = json.getInt(1);
		name = json.getString(2);
		color = Formater.toRGBColor(json.getInt(3));
		state = json.getInt(4);
	}

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public int getBackgroundColor() {
		return color;
	}
	public int getState() {
		return state;
	}

	public int getBorderColor() {
		switch (state) {
		case 1:
		case 2:
			return Color.GRAY;
		case 3:
		case 5:
		case 8:
			return Color.GREEN;
		case 4:
		case 7:
		case 9:
			return Color.RED;
		case 6: 
			return Color.BLUE;
		}
		return Color.TRANSPARENT;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getIcon() {
		switch (type) {
			case 1: return R.drawable.action_button_sms;
			case 3: return R.drawable.action_button_gprs;
			case 6: return R.drawable.action_button_notice;
			default: return R.drawable.action_button;
		}
	}
	public boolean showProgress() {
		return (this.state == 2 || this.state == 5);
	}

}
