/*
 * Draws a map info-window balloon: a LinearLayout that paints a white rounded body and a pointer
 * behind its child views. It sizes itself from a title, an HTML snippet and a street-view icon,
 * and opens a street-view screen for the shown position. The title and snippet views are looked up
 * lazily by initBaloonLayout when setTitle, getTitle or setSnippet first finds them null.
 * setLatLng builds a StreetView from the position and the current title, so setTitle should come
 * first; showStreetView later uses that object. imageGetter resolves img names in the snippet HTML
 * to bundled drawables.
 */
package eu.melrito.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;

import cz.solledor.nil.App;

import eu.melrito.activity.StreetViewActivity;
import eu.melrito.model.StreetView;
import eu.melrito.util.AppState;
import eu.melrito.util.MapUtil;

import libs.org.json.JSONException;

import seven.solution.R;

public class BaloonLayout extends LinearLayout {

    /**
     * Set by initBaloonLayout; null until the first setTitle, getTitle or setSnippet call.
     */
    public TextView title;
    public TextView snippet;
    /**
     * Built by setLatLng; showStreetView does nothing while this is null.
     */
    public StreetView streetView;

    public BaloonLayout(Context context) {
        super(context);
    }

    /**
     * Used when the layout is inflated from XML; neither constructor looks up the children, which
     * is left to initBaloonLayout.
     */
    public BaloonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Static and shared by all instances; maps an img src name found in snippet HTML to a drawable
     * resource, e.g. <img src="ic_speed"> yields R.drawable.ic_speed. Names match exactly and
     * case-sensitively; any other name leaves id at 0, and the getter returns null.
     */
    public static Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String path) {
            int id = 0;
            if (path.equals("ic_time")) {
                id = R.drawable.ic_realtime_time;
            } else if (path.equals("ic_speed")) {
                id = R.drawable.ic_speed;
            } else if (path.equals("ic_location")) {
                id = R.drawable.ic_location;
            } else if (path.equals("ic_altitude")) {
                id = R.drawable.ic_altitude;
            } else if (path.equals("ic_temperature")) {
                id = R.drawable.ic_temperature;
            } else if (path.equals("ic_pt100")) {
                id = R.drawable.ic_pt100;
            } else if (path.equals("ic_pressure")) {
                id = R.drawable.ic_realtime_pressure;
            } else if (path.equals("ic_light")) {
                id = R.drawable.ic_light;
            } else if (path.equals("ic_humidity")) {
                id = R.drawable.ic_humidity;
            } else if (path.equals("ic_temperature_in")) {
                id = R.drawable.ic_temperature_in;
            } else if (path.equals("ic_temperature_out")) {
                id = R.drawable.ic_temperature_out;
            } else if (path.equals("ic_temperature_set")) {
                id = R.drawable.ic_temperature_set;
            } else if (path.equals("ic_pressure_in")) {
                id = R.drawable.ic_pressure_in;
            } else if (path.equals("ic_pressure_out")) {
                id = R.drawable.ic_pressure_out;
            } else if (path.equals("ic_battery_voltage")) {
                id = R.drawable.ic_battery_voltage;
            } else if (path.equals("ic_battery")) {
                id = R.drawable.ic_battery;
            } else if (path.equals("alarm_emm")) {
                id = R.drawable.ic_notice_alarm_emm;
            } else if (path.equals("alarm_meter")) {
                id = R.drawable.ic_notice_alarm_meter;
            } else if (path.equals("batery")) {
                id = R.drawable.ic_notice_battery;
            } else if (path.equals("begin_trip")) {
                id = R.drawable.ic_notice_begin_trip;
            } else if (path.equals("crosed_any_geo")) {
                id = R.drawable.ic_notice_crossed_any_geofence;
            } else if (path.equals("crosed_geo")) {
                id = R.drawable.ic_notice_crossed_geofence;
            } else if (path.equals("data_limit")) {
                id = R.drawable.ic_notice_data_limit;
            } else if (path.equals("data_not_rec")) {
                id = R.drawable.ic_notice_data_not_received;
            } else if (path.equals("data_rec")) {
                id = R.drawable.ic_notice_data_receive;
            } else if (path.equals("doesnot_ent_geo")) {
                id = R.drawable.ic_notice_doesnot_enter_geofence;
            } else if (path.equals("ent_or_leav_geo")) {
                id = R.drawable.ic_notice_enter_or_leave_geofence;
            } else if (path.equals("ent_any_geo")) {
                id = R.drawable.ic_notice_enters_any_geofence;
            } else if (path.equals("ent_geo")) {
                id = R.drawable.ic_notice_enters_geofence;
            } else if (path.equals("event_geo")) {
                id = R.drawable.ic_notice_event_received;
            } else if (path.equals("fuel_lost")) {
                id = R.drawable.ic_notice_fuel_lost;
            } else if (path.equals("input_data")) {
                id = R.drawable.ic_notice_input_data;
            } else if (path.equals("invalid_data")) {
                id = R.drawable.ic_notice_invalid_data;
            } else if (path.equals("is_not_in_geo")) {
                id = R.drawable.ic_notice_is_not_in_geofence;
            } else if (path.equals("lea_any_geo")) {
                id = R.drawable.ic_notice_leaves_any_geofence;
            } else if (path.equals("lea_geo")) {
                id = R.drawable.ic_notice_leaves_geofence;
            } else if (path.equals("lecense")) {
                id = R.drawable.ic_notice_license;
            } else if (path.equals("low_sms")) {
                id = R.drawable.ic_notice_low_sms_count;
            } else if (path.equals("not_out_ignition")) {
                id = R.drawable.ic_notice_motion_without_ignition;
            } else if (path.equals("no_emm_data")) {
                id = R.drawable.ic_notice_no_emm_data;
            } else if (path.equals("no_event")) {
                id = R.drawable.ic_notice_no_event;
            } else if (path.equals("not_left_geo")) {
                id = R.drawable.ic_notice_not_left_geofence;
            } else if (path.equals("not_start")) {
                id = R.drawable.ic_notice_not_start;
            } else if (path.equals("off_of_route")) {
                id = R.drawable.ic_notice_off_of_route;
            } else if (path.equals("on_route")) {
                id = R.drawable.ic_notice_on_route;
            } else if (path.equals("route_end")) {
                id = R.drawable.ic_notice_on_route_end;
            } else if (path.equals("route_start")) {
                id = R.drawable.ic_notice_on_route_start;
            } else if (path.equals("power_down")) {
                id = R.drawable.ic_notice_power_down;
            } else if (path.equals("power_up")) {
                id = R.drawable.ic_notice_power_up;
            } else if (path.equals("reminder")) {
                id = R.drawable.ic_notice_reminder;
            } else if (path.equals("service")) {
                id = R.drawable.ic_notice_service;
            } else if (path.equals("sleep_end")) {
                id = R.drawable.ic_notice_sleep_mode_end;
            } else if (path.equals("sleep_start")) {
                id = R.drawable.ic_notice_sleep_mode_start;
            } else if (path.equals("sos")) {
                id = R.drawable.ic_notice_sos;
            } else if (path.equals("speed_limit")) {
                id = R.drawable.ic_notice_speed_limit;
            } else if (path.equals("stop_in_group")) {
                id = R.drawable.ic_notice_stop_in_group;
            } else if (path.equals("stoped")) {
                id = R.drawable.ic_notice_stopped;
            } else if (path.equals("stoped_more_than")) {
                id = R.drawable.ic_notice_stopped_more_than;
            } else if (path.equals("tech_control")) {
                id = R.drawable.ic_notice_technical_control;
            } else if (path.equals("traveled_from_refuel")) {
                id = R.drawable.ic_notice_traveled_from_refueling;
            } else if (path.equals("unauthor_rider")) {
                id = R.drawable.ic_notice_unauthorized_rider;
            } else if (path.equals("uknown")) {
                id = R.drawable.ic_notice_unknown;
            } else if (path.equals("voltage_degrease")) {
                id = R.drawable.ic_notice_voltage_decrease;
            } else if (path.equals("pet_reminder")) {
                id = R.drawable.ic_notice_pet_reminder;
            }
            Drawable drawable = null;

            // Resource ids are positive, so id > 0 means one of the names matched.
            if (id > 0) {
                // Loaded through the app-wide context from App.getContext(), because the static
                // getter has no view of its own.
                drawable = App.getContext().getResources().getDrawable(id);
                if (drawable != null) {
                    // Bounds are set to the drawable's intrinsic size, because a Drawable with
                    // empty bounds draws nothing inside the text.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());
                }
            }
            return drawable;
        }
    };

    /**
     * Must run after the children exist, since it finds them by id; a missing id leaves title or
     * snippet null, and the setMaxWidth calls then throw.
     */
    public final void initBaloonLayout() {
        title = (TextView) findViewById(R.id.note_label);
        snippet = (TextView) findViewById(R.id.note_text);


        float scale = this.getContext().getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Leaves 120 dp of the display width unused, e.g. a 1080 px wide display at density 2
        // gives a max width of 1080 - 240 = 840 px.
        title.setMaxWidth((int) (display.getWidth() - 120 * scale));
        snippet.setMaxWidth((int) (display.getWidth() - 120 * scale));
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the width from super and replaces the height with the larger of the street-view
        // icon's intrinsic height and the text height, plus 50 px reserved below for the pointer
        // drawn in dispatchDraw.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try {
            // default size from streetview image
            int minHeight = ((ImageView) findViewById(R.id.streetview_btn)).getDrawable().getIntrinsicHeight();
            // E.g. a title of 60, a snippet of 80 and a bottom padding of 10 give 150; with a 96
            // px icon the final height is max(96, 150) + 50 = 200.
            int myHeight = title.getMeasuredHeight() + snippet.getMeasuredHeight() + snippet.getPaddingBottom();

            setMeasuredDimension(getMeasuredWidth(), (minHeight >= myHeight ? minHeight : myHeight) + 50);
        } catch (NullPointerException ex) {
            // Any NullPointerException, such as title not yet looked up or the icon having no
            // drawable, leaves the size that super.onMeasure set.
            ex.printStackTrace();
        }
    }

    /**
     * Paints the background before super.dispatchDraw so the children draw on top of it; the
     * bottom 50 px, added in onMeasure, hold only the pointer.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {


        Paint paint = new Paint();
        paint.setARGB(0, 0, 0, 0);
        RectF rect = new RectF();
        rect.set(0,0,getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(rect, 5, 5, paint);

        rect.set(0,0,getMeasuredWidth(), getMeasuredHeight()-50);
        // Nearly opaque white (alpha 230 of 255) with 10 px corner radii, covering everything
        // except the bottom 50 px.
        paint.setARGB(230, 255, 255, 255);
        canvas.drawRoundRect(rect, 10, 10, paint);

        // The pointer is a triangle filled with the same paint, its base on the body's bottom edge
        // and its tip at the view's bottom. With width 400 the base runs from 400/8*5 = 250 to
        // 400/4*3 = 300 and the tip sits at x 200, so the pointer slants left.
        Path path = new Path();
        path.moveTo(getMeasuredWidth() / 8 * 5, getMeasuredHeight()-50);
        path.lineTo(getMeasuredWidth() / 2, getMeasuredHeight());
        path.lineTo(getMeasuredWidth() / 4 * 3, getMeasuredHeight()-50);
        canvas.drawPath(path, paint);

        super.dispatchDraw(canvas);
    }

    /**
     * Non-empty text gives the title a height of its text size plus 10 px and middle ellipsizing;
     * null or "" sets its height to 0 and hides it. Compound drawables are cleared on every call.
     */
    public void setTitle(String text) {
        if (title == null) {
            initBaloonLayout();
        }
        if (text != null && !text.equals("")) {
            title.setHeight((int) (title.getTextSize() + 10));
            title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setHeight(0);

            title.setVisibility(View.INVISIBLE);
        }
        title.setText(text);
        title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Initialises the children lazily, like setTitle, so it can be called before any setter.
     */
    public String getTitle() {
        if (title == null) {
            initBaloonLayout();
        }
        return title.getText().toString();
    }

    public void setSnippet(String text) {
        if (snippet == null) {
            initBaloonLayout();
        }
        // Parses the text as HTML and resolves <img> tags through imageGetter; no tag handler is
        // passed, so unknown tags get Html's default handling.
        snippet.setText(Html.fromHtml(text, imageGetter, null));
    }

    /**
     * Looks up the icon view on each call; the clickable flag and the icon switch together between
     * the available and not-available street-view images.
     */
    public void setStreetview(boolean exist) {
        ImageView img = (ImageView) findViewById(R.id.streetview_btn);
        if (exist) {
            img.setClickable(true);
            img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_streetview));
        } else {
            img.setClickable(false);
            img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_streetview_not));
        }
    }

    /**
     * For MAP_TYPE_NORMAL the position is first converted by MapUtil.getNormalLatLng; other map
     * types use it as given. The icon is set to not-available before getStreetView, so if either
     * checked exception is thrown the icon stays disabled and streetView keeps its previous value.
     */
    public void setLatLng(LatLng latLng, int mapType) {
        if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
            //normal
            latLng = MapUtil.getNormalLatLng(latLng);
        }
        setStreetview(false);
        try {
            setStreetview(false);
            streetView = getStreetView(latLng.latitude, latLng.longitude);
            setStreetview(true);
        } catch (InterruptedException e) {
        } catch (JSONException e) {
        }
    }

    public void showStreetView() {
        // Tries a google.streetview:cbll=lat,lng view intent first. If starting it throws, e.g.
        // ActivityNotFoundException when no installed app handles that scheme, it opens
        // StreetViewActivity instead with the StreetView parcel under the "streetview" extra.
        if (streetView != null) {
            try {
                String uri = "google.streetview:cbll=" + streetView.getLat() + "," + streetView.getLng();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                getContext().startActivity(intent);
            } catch (Exception e) {
                // The fallback casts the context, so the view must live in an Activity context;
                // otherwise a ClassCastException escapes from the catch block.
                Activity activity = (Activity) this.getContext();
                Bundle extra = new Bundle();
                extra.putParcelable("streetview", streetView);
                Intent intent = new Intent(activity, StreetViewActivity.class);
                intent.putExtras(extra);
                AppState.startActivity(activity, intent);
            }
        }
    }

    // streetview command encapsulation
    public final StreetView getStreetView(double lat, double lon) throws InterruptedException, JSONException {
        // Builds the object from the coordinates as strings and the current title text, so title
        // must already be looked up or this throws a NullPointerException, which setLatLng does
        // not catch.
        return new StreetView(String.valueOf(lat), String.valueOf(lon), title.getText().toString(), "");
    }
}
