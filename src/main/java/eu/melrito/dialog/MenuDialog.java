/*
 * Shows a list of menu item groups in a title-less dialog whose width follows the screen's short
 * side, capped at 450 dp. A static lastId, shared by all instances, stops a second menu with the
 * same id from showing while one is open, and it is cleared on dismiss. The adapter gets the
 * dialog itself, so it can reach getListener and getDialogId.
 */
package eu.melrito.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import cz.solledor.nil.dialog.BaseDialog;

import eu.melrito.model.MenuItemGroup;
import eu.melrito.widget.MenuAdapter;
import eu.shared.Util.ScreenUtil;

import java.util.ArrayList;

import seven.solution.R;

public class MenuDialog extends BaseDialog {
  public ArrayList<MenuItemGroup> items;
  public int dialogId;
  /**
   * Shared by every MenuDialog, with -1 meaning that no menu is showing.
   */
  public static int lastId = -1;
  
  public static MenuDialog newInstance(int id, ArrayList<MenuItemGroup> list, OnButtonClickListener listener) {
    Bundle b = newInstace(listener);
    b.putInt("id", id);
    b.putParcelableArrayList("list", list);
    MenuDialog f = new MenuDialog();
    f.setArguments(b);
    return f;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle b = getArguments();
    items = (ArrayList<MenuItemGroup>) b.getSerializable("list");
    dialogId = b.getInt("id");
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ListView view = (ListView) inflater.inflate(R.layout.dialog_menu, container, false);
    // The no-title feature has to be requested before the window content is set, which is why it
    // is done here and not in onResume.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    view.setAdapter(new MenuAdapter(this, items));
    
    return view;
  }
  
  @Override
  public void onResume() {
    super.onResume();
    WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
    // In landscape the display's y is the shorter side, so either branch gives the short side; a
    // 1080x1920 portrait screen, for example, gives 1080 px before the 450 dp cap is applied.
    if (ScreenUtil.isLandScape(getActivity())) {
      params.width = ScreenUtil.getDisplaySize(getActivity()).y;
    } else {
      params.width = ScreenUtil.getDisplaySize(getActivity()).x;
    }
    if (ScreenUtil.pxToDp(getActivity(), params.width) > 450) {
      params.width = (int) ScreenUtil.dpToPx(getActivity(), 450.0);
    }
    getDialog().getWindow().setAttributes(params);
  }
  
  public OnButtonClickListener getListener() {
    return this.listener;
  }
  
  public int getDialogId() {
    return dialogId;
  }
  
  @Override
  public void show(FragmentManager manager, String tag) {
    dialogId = getArguments().getInt("id");
    // When a menu with the same id is already showing, the call is ignored, so a double tap opens
    // only one menu.
    if (dialogId != lastId) {
      lastId = dialogId;
      super.show(manager, tag);
    }
  }
  
  @Override
  public void onDismiss(DialogInterface dialog) {
    // Resetting lets the next show call succeed, whatever its id.
    lastId = -1;
    super.onDismiss(dialog);
  }
}
