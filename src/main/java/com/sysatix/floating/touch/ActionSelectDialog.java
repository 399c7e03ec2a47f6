/*
 * Shows a themed dialog for choosing which floating action runs on a double click or a long press.
 * Each row comes from FloatingActions.pointTypes and menuTitleIds at the same position. The row
 * whose point type equals the stored preference is checked. showForAction must be the entry point:
 * showing the dialog runs onCreate on the first call, which creates the title view and adapter
 * before they are filled. Tapping a row saves its point type and closes the dialog.
 */
package com.sysatix.floating.touch;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

public class ActionSelectDialog extends Dialog {
	/**
	 * Rows are addressed only by position, so menuTitleIds must have an entry for every index of
	 * pointTypes.
	 */
	private class ChoiceAdapter extends BaseAdapter {
		/**
		 * Holds the preference's point type, not a row index; if no entry matches it, no row is
		 * checked.
		 */
		private int selectedValue;

		public void setSelectedValue(int value) {
			selectedValue = value;
		}

		@Override
		public int getCount() {
			return FloatingActions.pointTypes.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView ctv;
			if (convertView == null) {
				ctv = (CheckedTextView) LayoutInflater.from(getContext()).inflate(R.layout.single_choice_item, null);
			} else {
				ctv = (CheckedTextView) convertView;
			}

			// this action needs root, so the root hint is appended
			if (FloatingActions.pointTypes[position] == 4) {
				// The title and root hint are joined and passed through Html.fromHtml, so markup
				// in either string is rendered.
				ctv.setText(Html.fromHtml(context.getString(FloatingActions.menuTitleIds[position]) + " ("
						+ context.getString(R.string.summary_root) + ")"));
			} else {
				ctv.setText(FloatingActions.menuTitleIds[position]);
			}

			if (FloatingActions.pointTypes[position] == selectedValue) {
				ctv.setChecked(true);
			} else {
				ctv.setChecked(false);
			}

			return ctv;
		}
	}

	private Context context;
	private TextView titleView;
	private ListView listView;
	private ChoiceAdapter adapter;
	private int actionType;

	public ActionSelectDialog(Context context) {
		super(context, R.style.DialogTheme);
		this.context = context;
	}

	public void showForAction(int action) {
		// show() must come first, because the adapter and title view used below are only assigned
		// in onCreate.
		super.show();
		actionType = action;
		// Any action other than 0 reads the long-press preference.
		int actionSelected = (action == 0) ? AppPreferences.getInstance().getDoubleClickAction() : AppPreferences.getInstance().getLongPressAction();
		setTitle((action == 0) ? R.string.select_double_click_action : R.string.select_long_press_action);
		adapter.setSelectedValue(actionSelected);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.action_select_dialog);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_dlg);
		setCanceledOnTouchOutside(true);

		titleView = (TextView) findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.list);

		adapter = new ChoiceAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only 0 and 1 are saved; any other actionType just dismisses.
				if (actionType == 0)
					AppPreferences.getInstance().setDoubleClickAction(context, FloatingActions.pointTypes[position]);
				else if (actionType == 1)
					AppPreferences.getInstance().setLongPressAction(context, FloatingActions.pointTypes[position]);
				final CheckedTextView ctv = (CheckedTextView) view;
				ctv.setChecked(true);
				dismiss();
			}
		});
	}

	@Override
	public void setTitle(int resId) {
		// Sets the layout's own title view rather than the window title, so it must not run before
		// onCreate.
		titleView.setText(resId);
	}
}
