package com.galberex.hp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list of titled groups: each group shows its title row, then its rows. A tap reports the group
 * and the row within it; a tap on a title reports row -1.
 */
public class GroupListView extends ListView {

	public interface ItemClickListener {
		void onItemClick(GroupListView parent, View view, int groupPosition, int childPosition);
	}

	/** What the list shows: the groups, their titles and the text of each row. */
	public abstract static class GroupAdapter {
		public abstract int getGroupCount();

		public abstract String getTitle(int group);

		public abstract int getCount(int group);

		public abstract String getText(int group, int position);
	}

	private GroupAdapter groups;
	private final FlatAdapter flatAdapter = new FlatAdapter();

	public GroupListView(Context context) {
		super(context);
	}

	public GroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGroupAdapter(GroupAdapter groups) {
		this.groups = groups;
		setAdapter(flatAdapter);
		flatAdapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(final ItemClickListener listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int[] at = locate(position);
				listener.onItemClick(GroupListView.this, view, at[0], at[1]);
			}
		});
	}

	/** Scrolls so that the group's title is at the top. */
	public void setSelectionGroup(int group) {
		int flat = 0;
		for (int g = 0; g < group; g++) {
			flat += groups.getCount(g) + 1;
		}
		setSelection(flat);
	}

	/** @return {group, row}, with row -1 for the group's title. */
	private int[] locate(int flat) {
		for (int g = 0; g < groups.getGroupCount(); g++) {
			int size = groups.getCount(g) + 1;
			if (flat < size) {
				return new int[] { g, flat - 1 };
			}
			flat -= size;
		}
		return new int[] { -1, -1 };
	}

	private class FlatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (groups == null) {
				return 0;
			}
			int n = 0;
			for (int g = 0; g < groups.getGroupCount(); g++) {
				n += groups.getCount(g) + 1;
			}
			return n;
		}

		@Override
		public Object getItem(int position) {
			int[] at = locate(position);
			return at[1] < 0 ? groups.getTitle(at[0]) : groups.getText(at[0], at[1]);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return locate(position)[1] < 0 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean title = getItemViewType(position) == 0;
			TextView text = (TextView) convertView;
			if (text == null) {
				text = new TextView(getContext());
				int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, title ? 4 : 12,
						getResources().getDisplayMetrics());
				text.setPadding(pad * (title ? 3 : 1), pad, pad, pad);
				if (title) {
					text.setBackgroundColor(Color.LTGRAY);
				}
			}
			text.setText((String) getItem(position));
			return text;
		}
	}
}
