/*
 * Shows a frameless settings dialog for the realtime map. A tail length and a label flag come in
 * through the fragment arguments, while the map-area box and the ten extra-field boxes start from
 * stored Configuration values. Cancel and Save only report to the listener under dialog id 23 with
 * the button code, and nothing is saved here. The caller reads the chosen values back through the
 * getters, which query the live views and so work only after onCreateView has run init.
 */
package eu.melrito.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.util.Configuration;

import seven.solution.R;

public class MapRealtimeDialog extends BaseDialog {
  /**
   * Copied from the arguments in onCreateView, before init turns it into the tail-length text.
   */
  public Integer tailLength;
  public CheckBox mapAreaView;
  public TextView tailLenghtView;
  /**
   * Set from the arguments in onCreateView and used by init as the starting state of the label
   * box.
   */
  public Boolean autoShowLabel;
  public CheckBox showLabelView;
  
  /**
   * Each extra-field box is bound in init, starts from its own Configuration key and is read back
   * by a matching getter.
   */
  public CheckBox extraTimeView;
  public CheckBox extraLocationView;
  public CheckBox extraSpeedView;
  public CheckBox extraAltitudeView;
  public CheckBox extraTemperatureView;
  public CheckBox extraPt100View;
  public CheckBox extraPresureView;
  public CheckBox extraLightView;
  public CheckBox extraHumimidityView;
  public CheckBox extraBatteryView;
  
  /**
   * The listener goes into the bundle through the base class helper. putInt and putBoolean unbox
   * their arguments, so a null tailLength or autoShowLabel throws NullPointerException here.
   */
  public static MapRealtimeDialog newInstance(Integer tailLength, Boolean autoShowLabel, OnButtonClickListener listener) {
    Bundle b = newInstace(listener);
    MapRealtimeDialog f = new MapRealtimeDialog();
    b.putInt("tailLength", tailLength);
    b.putBoolean("autoShowLabel", autoShowLabel);
    f.setArguments(b);
    return f;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // API 10 and below get the custom map dialog theme, while newer versions pass 0 so that
    // DialogFragment picks its default theme for the style.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
      setStyle(STYLE_NO_FRAME, R.style.myMapDialog);
    } else {
      setStyle(STYLE_NO_FRAME, 0);
    }
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The arguments are read each time the view is built, so both fields go back to the values
    // given to newInstance whenever the view is recreated.
    Bundle b = getArguments();
    this.tailLength = b.getInt("tailLength");
    this.autoShowLabel = b.getBoolean("autoShowLabel");
    View rootView = inflater.inflate(R.layout.dialog_realtime, container, false);
    init(rootView);
    return rootView;
  }
  
  /**
   * Must run after tailLength and autoShowLabel are set, because the label box and the tail text
   * are filled from them.
   */
  public final void init(View v) {
    final FragmentActivity activity = getActivity();
    Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
    Button btnSave = (Button) v.findViewById(R.id.btn_save);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Both buttons only notify the listener, and dismissing the dialog is left to it.
        if (listener != null) {
          listener.dialogOnBtnClickListener(23, MapRealtimeDialog.this, Dialog.BUTTON_NEGATIVE);
        }
      }
    });
    btnSave.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.dialogOnBtnClickListener(23, MapRealtimeDialog.this, Dialog.BUTTON_POSITIVE);
        }
      }
    });
    showLabelView = (CheckBox) v.findViewById(R.id.auto_show_label);
    showLabelView.setChecked(autoShowLabel);
    mapAreaView = (CheckBox) v.findViewById(R.id.map_area);
    // The defaults used when no value is stored differ: map area, speed, altitude and the sensor
    // boxes start unchecked, while time and location start checked.
    mapAreaView.setChecked(Configuration.getBoolean(activity, "map.area", false));
    
    // String.valueOf on the boxed field turns, for example, 30 into "30".
    String length = String.valueOf(tailLength);
    tailLenghtView = (TextView) v.findViewById(R.id.tail_length);
    tailLenghtView.setText(length);
    
    extraTimeView = (CheckBox) v.findViewById(R.id.extra_time);
    extraTimeView.setChecked(Configuration.getBoolean(activity, "map.extra.time", true));
    extraLocationView = (CheckBox) v.findViewById(R.id.extra_location);
    extraLocationView.setChecked(Configuration.getBoolean(activity, "map.extra.location", true));
    extraSpeedView = (CheckBox) v.findViewById(R.id.extra_speed);
    extraSpeedView.setChecked(Configuration.getBoolean(activity, "map.extra.speed", false));
    extraAltitudeView = (CheckBox) v.findViewById(R.id.extra_altitude);
    extraAltitudeView.setChecked(Configuration.getBoolean(activity, "map.extra.altitude", false));
    extraTemperatureView = (CheckBox) v.findViewById(R.id.extra_temperature);
    extraTemperatureView.setChecked(Configuration.getBoolean(activity, "map.extra.temperature", false));
    extraPt100View = (CheckBox) v.findViewById(R.id.extra_pt100);
    extraPt100View.setChecked(Configuration.getBoolean(activity, "map.extra.pt100", false));
    extraPresureView = (CheckBox) v.findViewById(R.id.extra_pressure);
    extraPresureView.setChecked(Configuration.getBoolean(activity, "map.extra.pressure", false));
    extraLightView = (CheckBox) v.findViewById(R.id.extra_light);
    extraLightView.setChecked(Configuration.getBoolean(activity, "map.extra.light", false));
    extraHumimidityView = (CheckBox) v.findViewById(R.id.extra_humidity);
    extraHumimidityView.setChecked(Configuration.getBoolean(activity, "map.extra.humidity", false));
    extraBatteryView = (CheckBox) v.findViewById(R.id.extra_battery);
    extraBatteryView.setChecked(Configuration.getBoolean(activity, "map.extra.battery", false));
  }
  
  /**
   * Returns the raw text rather than a number, so any parsing and the handling of empty input are
   * left to the caller.
   */
  public String getTailLength() {
    return tailLenghtView.getText().toString();
  }
  
  /**
   * Like every getter below it reads the view directly, so calling it before init has bound the
   * views throws NullPointerException.
   */
  public boolean showMapArea() {
    return mapAreaView.isChecked();
  }
  
  public boolean showLabel() {
    return showLabelView.isChecked();
  }
  
  public boolean isExtraTime() {
    return extraTimeView.isChecked();
  }
  
  public boolean isExtraLocation() {
    return extraLocationView.isChecked();
  }
  
  public boolean isExtraSpeed() {
    return extraSpeedView.isChecked();
  }
  
  public boolean isExtraAltitude() {
    return extraAltitudeView.isChecked();
  }
  
  public boolean isExtraTemperature() {
    return extraTemperatureView.isChecked();
  }
  
  public boolean isExtraPt100() {
    return extraPt100View.isChecked();
  }
    
  public boolean isExtraLight() {
      return extraLightView.isChecked();
  }
  
  public boolean isExtraPresure() {
      return extraPresureView.isChecked();
  }
  
  public boolean isExtraHumimidity() {
      return extraHumimidityView.isChecked();
  }
  
  public boolean isExtraBattery() {
      return extraBatteryView.isChecked();
  }
}
