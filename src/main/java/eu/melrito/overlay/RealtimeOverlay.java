/*
 * Shows a unit's live track on a Google map: a polyline through the stored trail points that ends
 * at the latest position, plus a marker with an HTML-like info snippet and an optional circle of
 * the GSM radius around that position. addPoint adds points and removeOld trims them from the
 * front. draw and addMarker read the points together with lastPosition, which must be set before
 * either runs. The created map objects are kept in fields so that clear can remove them, and clear
 * then also drops the map, context and marker references.
 */
package eu.melrito.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.Circle;
import com.google.android.m4b.maps.model.CircleOptions;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;

import cz.solledor.nil.util.Configuration;

import eu.melrito.model.LastPosition;
import eu.melrito.model.unit.LastMeter;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.Formater;

import java.util.ArrayList;

import seven.solution.R;

public class RealtimeOverlay extends TripOverlay {
	public GoogleMap gMap;
	public Unit unit;
	public Context context;
	/**
	 * Only assigned when the last position has a positive GSM radius, so it can stay null.
	 */
	public Circle circle;
	/**
	 * Set by addMarker; null before that and again after clear.
	 */
	public Marker marker = null;
	/**
	 * Holds only the polyline from the most recent draw call, and that is the one clear removes.
	 */
	public Polyline polyline = null;
	public LastPosition lastPosition;
	
	/**
	 * Builds the line paint from the unit's configured line color; draw takes only the color from
	 * it and works out its own width from the screen density.
	 */
	public final Paint getPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(unit.getSetting().lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.BEVEL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8);
        
        return paint;
	}
	
	public RealtimeOverlay(GoogleMap gMap, Unit unit, Context context) {
		super(context);
		this.gMap = gMap;
		this.unit = unit;
		this.context = context;
	}
	
	public void setGMap(GoogleMap gMap) {
		this.gMap = gMap;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public void setLastPosition(LastPosition lastPosition) {
		this.lastPosition = lastPosition;
	}
	
	public LastPosition getLastPosition() {
		return lastPosition;
	}
	
	/**
	 * Appends without calling the TripOverlay version, so the bounds, firstPoint and lastPoint are
	 * not updated by realtime points.
	 */
	@Override
	public void addPoint(MapPoint point) {
		pointList.add(point);
	}
	
	public void removeOld(Integer timeMin) {
		ArrayList<MapPoint> oldPoints = new ArrayList<MapPoint>();
		
		// drop leading points older than timeMin, never when only one point is left
		for (MapPoint mp : pointList) {
			// Only a leading run is removed, because the scan stops at the first point that is new
			// enough. Example: with times 10, 20, 30, a timeMin of 25 drops 10 and 20. With a
			// timeMin of 40 the loop breaks before 30, since only one point would remain, so 30
			// stays.
			if (mp.getTime() >= timeMin || pointList.size() - oldPoints.size() <= 1) break;
			oldPoints.add(mp);
		}
		
		// Points are collected first and removed here, because removing inside the for-each would
		// throw ConcurrentModificationException. The size check above counts the points already
		// collected, so the last point stays.
		for (MapPoint mp : oldPoints) {
			pointList.remove(mp);
		}
	}
	
	@Override
	public void draw(GoogleMap map) {
    	// The line width is 5 density-independent units, so on a screen with density 2 it is 10
    	// pixels wide; without a context the scale stays 1.
    	float scale = 1;
    	if (context != null) {
    		scale = context.getResources().getDisplayMetrics().density;
    	}
    	
		// Nothing is drawn for an empty trail, even when lastPosition is set.
		if (pointList.size() > 0) {
			Paint paint = getPaint();
			
			PolylineOptions options = new PolylineOptions();
			options.width(5 * scale);
			options.color(paint.getColor());
			options.zIndex(10);
			
			for(int i = 0; i < pointList.size(); i++)   {
				options.add(pointList.get(i).getLatLng(map.getMapType()));
			}

			// The line always ends at the latest position, so lastPosition must not be null
			// whenever points exist.
			options.add(lastPosition.getLatLng(map.getMapType()));

			polyline = map.addPolyline(options);
		}
	}

	/**
	 * The icon follows the SOS state: sos 1 gives the red SOS icon, 2 or 3 the gray one, and
	 * otherwise a green ball when the unit is moving or a red ball when it is not. pointSet is the
	 * map type passed to getLatLng. open shows the info window at once. gMap and lastPosition must
	 * both be set.
	 */
	public void addMarker(boolean open, int pointSet) {
		String desc =  prepareSnippet();
		
		if (lastPosition.getInfo() != null && (lastPosition.getInfo().sos == 1)) {
			marker = gMap.addMarker(new MarkerOptions().position(lastPosition.getLatLng(pointSet)).title(unit.getTitle()).anchor(0.5f, 0.5f).snippet(desc).icon(BitmapDescriptorFactory.fromResource(R.drawable.event_tracker_sos_red)));
			if (open) marker.showInfoWindow();
		} else if (lastPosition.getInfo() != null && (lastPosition.getInfo().sos == 2 || lastPosition.getInfo().sos == 3)) {
			marker = gMap.addMarker(new MarkerOptions().position(lastPosition.getLatLng(pointSet)).title(unit.getTitle()).anchor(0.5f, 0.5f).snippet(desc).icon(BitmapDescriptorFactory.fromResource(R.drawable.event_tracker_sos_gray)));
			if (open) marker.showInfoWindow();
		} else {
			if (unit.isMoving()) {
				marker = gMap.addMarker(new MarkerOptions().position(lastPosition.getLatLng(pointSet)).title(unit.getTitle()).anchor(0.5f, 0.5f).snippet(desc).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_green)));
			} else {
				marker = gMap.addMarker(new MarkerOptions().position(lastPosition.getLatLng(pointSet)).title(unit.getTitle()).anchor(0.5f, 0.5f).snippet(desc).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_red)));
			}
			
			if (open) marker.showInfoWindow();
		}
		
		// A positive radius adds a circle in meters, filled red at alpha 30 of 255 with no
		// outline; zero or a negative radius adds none.
		if (lastPosition.getGSMradius() > 0) {
			CircleOptions options = new CircleOptions();
			options.center(lastPosition.getLatLng(pointSet));
			options.radius(lastPosition.getGSMradius());
			options.fillColor(Color.argb(30, 255, 0,  0));
			options.strokeWidth(0.0f);
			
			circle = gMap.addCircle(options);						
		}
	}
	
	/**
	 * Each item is preceded by <br> only when the text is already non-empty, so no leading break
	 * appears. Which items show comes from Configuration: time and location default to on, and all
	 * the others default to off. Times use the date-time-second format in the unit's timezone.
	 */
	public final String prepareSnippet() {
		String desc = "";
		
		Boolean showTime = Configuration.getBoolean(context, "map.extra.time", true);
		Boolean showLocationn = Configuration.getBoolean(context, "map.extra.location", true);
		Boolean showBattery = Configuration.getBoolean(context, "map.extra.battery", false);
		Boolean showSpeed = Configuration.getBoolean(context, "map.extra.speed", false);
		Boolean showAltitude = Configuration.getBoolean(context, "map.extra.altitude", false);
		Boolean showTemperature = Configuration.getBoolean(context, "map.extra.temperature", false);
		Boolean showPT100 = Configuration.getBoolean(context, "map.extra.pt100", false);
		Boolean showPressure = Configuration.getBoolean(context, "map.extra.pressure", false);
		Boolean showLight = Configuration.getBoolean(context, "map.extra.light", false);
		Boolean showHumidity = Configuration.getBoolean(context, "map.extra.humidity", false);
		
		if (showTime) desc += "<img src='ic_time'> " + cz.solledor.nil.util.Formater.time(lastPosition.getTime(), cz.solledor.nil.util.Formater.getFormat(context, Formater.DATE_TIME_SECOND), unit.getSetting().timezone);
		if (showLocationn && lastPosition.getPosition().length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_location'> " + lastPosition.getPosition();
		// A battery level or speed that is not above -1 is left out.
		if (showBattery && lastPosition.getInfo() != null && lastPosition.getInfo().batteryLevel > -1) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_battery'> " + lastPosition.getInfo().batteryLevel + "%";
		if (showSpeed && lastPosition.getSpeed() != null && lastPosition.getSpeed() > -1) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_speed'> " + lastPosition.getSpeed() + unit.getMeasuringUnit().speed;
		
		// sensors
		LastMeter meter = lastPosition.getLastMeter();
		
		if (meter != null) {
			// This adds one break before the sensor block, and the first sensor item adds another,
			// which leaves an empty line between them: "A" becomes "A<br><br><img ...". If no
			// sensor item is enabled, the text ends with a single "<br>".
			desc += (desc.length() > 0 ? "<br>" : "");
			
			if (showTime && meter.time > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_time'> " + cz.solledor.nil.util.Formater.time(meter.time, cz.solledor.nil.util.Formater.getFormat(context, Formater.DATE_TIME_SECOND), unit.getSetting().timezone);
			if (showAltitude && meter.altitude.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_altitude'> " + meter.altitude;
			if (showTemperature && meter.temperature.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_temperature'> " + meter.temperature;
			if (showPT100 && meter.temperaturePt100.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_pt100'> " + meter.temperaturePt100;
			if (showPressure && meter.pressure.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_pressure'> " + meter.pressure;
			if (showLight && meter.light.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_light'> " + meter.light;
			if (showHumidity && meter.humidity.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_humidity'> " + meter.humidity;
			// The temperature switch also covers the inside, outside and set temperatures, and the
			// pressure switch also covers the inside and outside pressures.
			if (showTemperature && meter.temperatureIn.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_temperature_in'> " + meter.temperatureIn;
			if (showTemperature && meter.temperatureOut.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_temperature_out'> " + meter.temperatureOut;
			if (showTemperature && meter.temperatureSet.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_temperature_set'> " + meter.temperatureSet;
			if (showPressure && meter.pressureIn.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_pressure_in'> " + meter.pressureIn;
			if (showPressure && meter.pressureOut.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_pressure_out'> " + meter.pressureOut;
			// Battery voltage also needs getInfo to be non-null, although the value itself comes
			// from the meter.
			if (showBattery && lastPosition.getInfo() != null && meter.batteryVoltage.length() > 0) desc += (desc.length() > 0 ? "<br>" : "") + "<img src='ic_battery_voltage'> " + meter.batteryVoltage;
		}
		
		return desc;		
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}
	
	/**
	 * The circle and polyline fields keep their references after removal. addMarker uses gMap, so
	 * setGMap must be called before addMarker runs again.
	 */
	public void clear() {
		if (marker != null) marker.remove();
		if (polyline != null) polyline.remove();
		if (circle != null) circle.remove();
		
		setContext(null);
		setGMap(null);
		setMarker(null);
	}
}
