package com.galberex.hp.view.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;

import java.util.List;

/**
 * Rows of a letter-sorted list (breeds, time-zone cities). The first row of each letter shows the
 * letter above it, and a picked row shows a check mark. The list must already be sorted with
 * PinyinComparator; the adapter keeps the caller's list object, so notifyDataSetChanged shows
 * later changes to it.
 */
public class PetListAdapter extends BaseAdapter {

	private final List<PetItem> items;
	private final LayoutInflater inflater;

	public PetListAdapter(Context context, List<PetItem> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sort_list_item, parent, false);
			holder = new ViewHolder();
			holder.letter = (TextView) convertView.findViewById(R.id.catalog);
			holder.name = (TextView) convertView.findViewById(R.id.title);
			holder.check = (ImageView) convertView.findViewById(R.id.img_sort_list_item_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PetItem item = items.get(position);
		String letter = item.getSortLetter();
		if (position == getPositionForSection(letter.charAt(0))) {
			holder.letter.setVisibility(View.VISIBLE);
			holder.letter.setText(letter);
		} else {
			holder.letter.setVisibility(View.GONE);
		}
		holder.name.setText(item.getName());
		holder.check.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/**
	 * @return the position of the first item filed under the given letter, or -1 if there is none.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getSortLetter().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	static class ViewHolder {
		TextView letter;
		TextView name;
		ImageView check;
	}
}
