/*
 * Wraps the platform ProgressDialog in a dialog fragment, taking the title, the message and an
 * optional id from the arguments. A cancel reports button code -3 with the id, or 1 when none was
 * given, to the listener and then finishes the host activity unless its class is HomeActivity.
 * Setting the message field before the dialog is created overrides the message argument.
 */
package eu.melrito.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.solledor.nil.dialog.BaseDialog;

import eu.melrito.activity.HomeActivity;

public class ProgressStatusDialog extends BaseDialog {
  /**
   * If non-null when onCreateDialog runs, this wins over the message argument. Once filled from
   * the arguments, it keeps that value when the same instance recreates its dialog.
   */
  public String message;
  
  public static ProgressStatusDialog newInstance(String title, String message, OnButtonClickListener listener) {
    Bundle b = newInstace(listener);
    ProgressStatusDialog f = new ProgressStatusDialog();
    b.putString("title", title);
    b.putString("message", message);
    f.setArguments(b);
    return f;
  }
  
  /**
   * Same as the other factory but stores an id; without one, every later read of "id" falls back
   * to 1.
   */
  public static ProgressStatusDialog newInstance(int id, String title, String message, OnButtonClickListener listener) {
    Bundle b = newInstace(listener);
    ProgressStatusDialog f = new ProgressStatusDialog();
    b.putString("title", title);
    b.putString("message", message);
    b.putInt("id", id);
    f.setArguments(b);
    return f;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Bundle b = getArguments();
    String title = b.getString("title");
    
    if (message == null) {
      message = b.getString("message");
    }
    // The default of 1 covers dialogs built with the factory that takes no id.
    final int dialogId = b.getInt("id", 1);
    
    final android.app.ProgressDialog progress = new android.app.ProgressDialog(getActivity());
    progress.setTitle(title);
    progress.setMessage(message);
    progress.setIndeterminate(false);
    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        if (listener != null) {
          listener.dialogOnBtnClickListener(dialogId, ProgressStatusDialog.this, -3);
        }
      }
    });
    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        Activity a = getActivity();
        if (a != null && !a.getClass().equals(HomeActivity.class)) {
          a.finish();
        }
      }
    });
    return progress;
  }
  
  @Override
  public void onStart() {
    super.onStart();
    Dialog d = getDialog();
    // As in ProgressDialog, touching outside does not cancel. The back key cancels: the listener
    // is told (button -3), and the host activity finishes unless its class is exactly HomeActivity.
    d.setCanceledOnTouchOutside(false);
    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        if (listener != null) {
          // Reads the id again with the same default of 1 that onCreateDialog uses.
          listener.dialogOnBtnClickListener(getArguments().getInt("id", 1), ProgressStatusDialog.this, -3);
        }
        Activity a = getActivity();
        if (a != null && !a.getClass().equals(HomeActivity.class)) {
          a.finish();
        }
      }
    });
  }
}
