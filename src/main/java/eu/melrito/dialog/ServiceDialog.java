/*
 * Asks for an odometer reading, pre-filled with the total distance passed in. Enter reports
 * BUTTON_POSITIVE under dialog id 32 only when the field is not empty, and otherwise reveals the
 * error box. Cancel dismisses the dialog directly without telling the listener. The fragment keeps
 * its instance across configuration changes, and onDestroyView detaches the dismiss listener so
 * that tearing down the view does not remove the kept fragment.
 */
package eu.melrito.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cz.solledor.nil.dialog.BaseDialog;

import seven.solution.R;

public class ServiceDialog extends BaseDialog {
  public EditText editOdometer;
  /**
   * Made visible on an empty Enter; nothing in this class hides it again.
   */
  public View error;
  
  public static ServiceDialog newInstance(String totalDistance, OnButtonClickListener listener) {
    Bundle b = newInstace(listener);
    b.putString("totalDistance", totalDistance);
    ServiceDialog f = new ServiceDialog();
    f.setArguments(b);
    return f;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, R.style.myCoolDialog);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setRetainInstance(true);
    final Bundle b = getArguments();
    View view = inflater.inflate(R.layout.dialog_service, container);
    editOdometer = (EditText) view.findViewById(R.id.service_entered_odometer_value);
    final Button enterButton = (Button) view.findViewById(R.id.service_enter_btn);
    final Button cancelButton = (Button) view.findViewById(R.id.service_cancel_btn);
    
    // get actual total distance at view start
    String totalDistance = b.getString("totalDistance");
    
    editOdometer.setText(totalDistance);
    
    error = view.findViewById(R.id.errors_box);
    
    enterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The test is for emptiness only, so an entry such as a single space passes it.
        if (editOdometer.getText() != null && !editOdometer.getText().toString().isEmpty()) {
          if (listener != null) {
            listener.dialogOnBtnClickListener(32, ServiceDialog.this, Dialog.BUTTON_POSITIVE);
          }
        } else {
          error.setVisibility(View.VISIBLE);
        }
      }
    });
    
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only dismisses the dialog; the listener never hears of a cancel.
        ServiceDialog.this.dismiss();
      }
    });
    
    getDialog().setTitle(getString(R.string.activity_service));
    
    return view;
  }
  
  @Override
  public void onDestroyView() {
    // The base onDestroyView dismisses the dialog, which would reach the fragment through its
    // dismiss listener and remove it on rotation; clearing that listener first keeps the kept
    // fragment.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setOnDismissListener(null);
    }
    super.onDestroyView();
  }
}
