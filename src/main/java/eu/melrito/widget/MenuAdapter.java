/*
 * Lays out a menu dialog as rows of one or two items, flattened in order from the MenuItemGroups
 * passed in. Each row's shape decides its layout. A single header item becomes a group title or an
 * empty separator, and a single normal item becomes a full-width button. A row of more items
 * becomes a two-button row. Clicks pass the item's tag and the dialog id to the dialog's listener,
 * and item rows that follow another item row are pulled up by a negative top margin.
 */
package eu.melrito.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.solledor.nil.dialog.BaseDialog;

import eu.melrito.dialog.MenuDialog;
import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;
import eu.shared.Util.ScreenUtil;

import java.util.ArrayList;

import seven.solution.R;

public class MenuAdapter extends BaseAdapter {

	public Context context;
	/**
	 * Each inner list is one shown row; the rows of all groups are concatenated in the
	 * constructor, so positions run across group boundaries.
	 */
	public ArrayList<ArrayList<MenuItem>> rows;

    public MenuDialog menuDialog;
	
	public MenuAdapter(MenuDialog menuDialog, ArrayList<MenuItemGroup> groups) {
        this.menuDialog = menuDialog;
		this.context = menuDialog.getActivity();
		
		this.rows = new ArrayList<ArrayList<MenuItem>>();
		for (MenuItemGroup group : groups) {
			// The rows are built once here from the dialog's activity and never rebuilt.
			this.rows.addAll(group.getRows(menuDialog.getActivity()));
		}
	}
	
	@Override
	public int getCount() {
		return this.rows.size();
	}

	@Override
	public ArrayList<MenuItem> getItem(int position) {
		return this.rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored and a fresh view is inflated on every call, so the margin set for
		// one row never carries over to another.
		LayoutInflater inflater = LayoutInflater.from(this.context);
		
        View view;

		ArrayList<MenuItem> menuItemList =  this.getItem(position);
		
		if (menuItemList.size() == 1) {
			MenuItem menuItem = menuItemList.get(0);
            if (menuItem.isHeader()) {
                // An empty title selects the empty-group layout instead of a titled header.
                if (menuItem.getTitle().isEmpty()) {
                    view = inflater.inflate(R.layout.menu_component_empty_group, parent, false);
                } else {
                    view = inflater.inflate(R.layout.menu_component_group, parent, false);
                    view.setVisibility(View.VISIBLE);

                    TextView title = (TextView) view.findViewById(R.id.title);
                    title.setText(menuItem.getTitle());
                }
            } else {
                view = inflater.inflate(R.layout.menu_component_item, parent, false);

                ImageView image = (ImageView) view.findViewById(R.id.icon);
                image.setImageResource(menuItem.getIconResId());

                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(menuItem.getTitle());
                // rows following another item overlap it slightly
                if (!isFirstRowInGroup(position)) {
                    LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // dpToPx turns 2.5 dp into pixels, which is rounded and negated; if it returns
                    // 5.0 px, the row's top margin becomes -5.
                    params.setMargins(0, (int) -Math.round(ScreenUtil.dpToPx(this.context, 2.5)), 0, 0);
                    view.findViewById(R.id.menu_row).setLayoutParams(params);
                }
                // The tag must be an Integer, since the click handler casts it back before passing
                // it to the listener.
                view.setTag(menuItem.getTag());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is fetched at click time and may be null, in which case the
                        // click does nothing.
                        final BaseDialog.OnButtonClickListener listener = menuDialog.getListener();
                        if (listener != null) {
                            listener.dialogOnBtnClickListener(menuDialog.getDialogId(), menuDialog, (Integer) v.getTag());
                        }
                    }
                });
            }
		} else {
            // Any row without exactly one item takes this branch and reads only items 0 and 1, so
            // entries beyond the second are not shown.
            view = inflater.inflate(R.layout.menu_component_double_item, parent, false);

			MenuItem menuItem1 = menuItemList.get(0);
			ImageView image1 = (ImageView) view.findViewById(R.id.icon);
			image1.setImageResource(menuItem1.getIconResId());

			TextView title1 = (TextView) view.findViewById(R.id.title);
			title1.setText(menuItem1.getTitle());
			
			// Each half has its own button view and tag, so the two items report different values
			// to the listener.
			View menuBtn1 = view.findViewById(R.id.menu_btn1);
            menuBtn1.setTag(menuItem1.getTag());
            menuBtn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BaseDialog.OnButtonClickListener listener = menuDialog.getListener();
                    if (listener != null) {
                        listener.dialogOnBtnClickListener(menuDialog.getDialogId(), menuDialog, (Integer) v.getTag());
                    }
                }
            });

			MenuItem menuItem2 = menuItemList.get(1);
			ImageView image2 = (ImageView) view.findViewById(R.id.icon2);
			image2.setImageResource(menuItem2.getIconResId());

			TextView title2 = (TextView) view.findViewById(R.id.title2);
			title2.setText(menuItem2.getTitle());

			View menuBtn2 = view.findViewById(R.id.menu_btn2);
            menuBtn2.setTag(menuItem2.getTag());
            menuBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BaseDialog.OnButtonClickListener listener = menuDialog.getListener();
                    if (listener != null) {
                        listener.dialogOnBtnClickListener(menuDialog.getDialogId(), menuDialog, (Integer) v.getTag());
                    }
                }
            });

            // Same overlap rule as single-item rows: only a row that is not first in its group
            // gets the negative margin.
            if (!isFirstRowInGroup(position)) {
                LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) -Math.round(ScreenUtil.dpToPx(this.context, 2.5)), 0, 0);
                view.findViewById(R.id.menu_row).setLayoutParams(params);
            }
		}

		return view;
	}

    public final boolean isFirstRowInGroup(int position) {
        // A row is first in its group when it sits at position 0 or when the row before it begins
        // with a header; in the rows header, item, item, position 1 is first and position 2 is
        // not.
        if (position > 0) {
            return getItem(position-1).get(0).isHeader();
        }
        return true;
    }
}
