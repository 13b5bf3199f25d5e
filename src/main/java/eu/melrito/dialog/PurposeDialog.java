/*
 * Asks for a purpose entry. It shows a description passed in and offers Cancel, Save, a list
 * button and, when a camera is available, a barcode-reader button, reporting each choice to the
 * listener under dialog id 17. The barcode button first runs a camera permission check through
 * Permission, and permissionCallback, invoked by that check, reports the barcode action after a
 * 500 ms delay. The caller can push a JSON array of error messages through setError; the array is
 * saved with the instance state and shown again when the view is rebuilt.
 */
package eu.melrito.dialog;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.util.Permission;
import cz.solledor.nil.util.PermissionCallback;
import cz.solledor.nil.util.SerializableJSONArray;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

public class PurposeDialog extends BaseDialog implements PermissionCallback {
  public TextView errors;
  /**
   * Kept so that errors outlive recreation; null means there are no errors to show.
   */
  public JSONArray jsonError;
  public View rootView;
  
  public static PurposeDialog newInstance(boolean cameraAvailble, String purposeDescription, OnButtonClickListener listener) {
    Bundle b = newInstace(listener);
    b.putBoolean("cameraAvailble", cameraAvailble);
    b.putString("purposeDescription", purposeDescription);
    PurposeDialog f = new PurposeDialog();
    f.setArguments(b);
    return f;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, R.style.myCoolDialog);
    
    // Restores the errors saved in onSaveInstanceState before onCreateView runs, so the rebuilt
    // view can show them again.
    if (savedInstanceState != null) {
      SerializableJSONArray a = (SerializableJSONArray) savedInstanceState.getSerializable("jsonError");
      if (a != null) {
        jsonError = a.getJSONArray();
      }
    }
  }
  
  public void onSaveInstanceState(Bundle b) {
    try {
      // A JSONException while wrapping is printed and the errors are not saved, but the base state
      // is still saved below.
      b.putSerializable("jsonError", new SerializableJSONArray(jsonError));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    super.onSaveInstanceState(b);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.dialog_purpose, container, false);
    Bundle b = getArguments();
    boolean cameraAvailble = b.getBoolean("cameraAvailble");
    String purposeDescription = b.getString("purposeDescription");
    // The barcode button's default visibility comes from the layout; here it is only ever made
    // visible, never hidden.
    if (cameraAvailble) {
      rootView.findViewById(R.id.btn_barcode_reader).setVisibility(View.VISIBLE);
    }
    ((TextView) rootView.findViewById(R.id.spz)).setText(purposeDescription);
    
    rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.dialogOnBtnClickListener(17, PurposeDialog.this, Dialog.BUTTON_NEGATIVE);
        }
      }
    });
    
    rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.dialogOnBtnClickListener(17, PurposeDialog.this, Dialog.BUTTON_POSITIVE);
        }
      }
    });
    
    rootView.findViewById(R.id.btn_barcode_reader).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        new Permission(PurposeDialog.this, Manifest.permission.CAMERA, R.string.permission_camera).check();
      }
    });
    
    rootView.findViewById(R.id.btn_list).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          // This button and the barcode action use their view ids as button codes, alongside the
          // Dialog button constants used by Save and Cancel.
          listener.dialogOnBtnClickListener(17, PurposeDialog.this, R.id.btn_list);
        }
      }
    });
    
    errors = (TextView) rootView.findViewById(R.id.errors);
    
    getDialog().setTitle(R.string.dialog_title_purpose);
    // Errors restored in onCreate are shown here; otherwise the box stays hidden until setError is
    // called.
    if (jsonError != null) {
      setError(jsonError);
    } else {
      rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
    }
    
    return rootView;
  }
  
  /**
   * Needs errors and rootView, so it may only be called after onCreateView. Entries are joined
   * with one blank line and no trailing break, so ["a","b"] gives "a\n\nb". An entry that can't be
   * read as a string is printed and skipped.
   */
  public void setError(JSONArray jObj) {
    this.jsonError = jObj;
    errors.setText("");
    rootView.findViewById(R.id.errors_box).setVisibility(View.VISIBLE);
    for (int i = 0; i < jObj.length(); i++) {
      try {
        if (i == jObj.length() - 1) {
          errors.append(jObj.getString(i));
        } else {
          errors.append(jObj.getString(i) + "\n");
          errors.append("\n");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  public void permissionCallback() {
    // The reply is posted 500 ms later on a Handler bound to the looper of the thread that calls
    // this method.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.dialogOnBtnClickListener(17, PurposeDialog.this, R.id.btn_barcode_reader);
        }
      }
    }, 500);
  }
  
}
