/*
 * Shows a frameless progress layout that touching outside it can't dismiss. When it is cancelled,
 * the host activity is finished unless its class is exactly HomeActivity, so a cancelled wait
 * closes a secondary screen while the home screen stays. The two factories differ only in what
 * they hand to the base class helper: a message or a listener.
 */
package eu.melrito.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.solledor.nil.dialog.BaseDialog;

import eu.melrito.activity.HomeActivity;

import seven.solution.R;

public class ProgressDialog extends BaseDialog {
  
  public static ProgressDialog newInstance(String message) {
    Bundle b = newInstace(message);
    ProgressDialog f = new ProgressDialog();
    f.setArguments(b);
    return f;
  }
  
  public static ProgressDialog newInstance(OnButtonClickListener listener) {
    Bundle b = newInstace(listener);
    ProgressDialog f = new ProgressDialog();
    f.setArguments(b);
    return f;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_FRAME, R.style.myProgressDialog);
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_progress, container, false);
  }
  
  @Override
  public void onStart() {
    super.onStart();
    Dialog d = getDialog();
    // The cancel listener is set in onStart, when getDialog already returns the created dialog.
    // The equals test means a subclass of HomeActivity is still finished.
    d.setCanceledOnTouchOutside(false);
    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        Activity a = getActivity();
        if (a != null && !a.getClass().equals(HomeActivity.class)) {
          a.finish();
        }
      }
    });
  }
  
}
