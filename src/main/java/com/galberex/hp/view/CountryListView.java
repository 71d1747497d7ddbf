package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.view.sortlistview.CharacterParser;
import com.galberex.hp.view.sortlistview.SideBar;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The country picker: the countries of R.array.country_list ("name,dial code") grouped under the
 * first letter of their names, A to Z and then "#", with a letter strip that jumps to a group.
 */
public class CountryListView extends RelativeLayout {

	private final GroupListView listView;
	private final List<String> titles = new ArrayList<String>();
	private final List<List<String[]>> countries = new ArrayList<List<String[]>>();

	public CountryListView(Context context) {
		this(context, null);
	}

	public CountryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadCountries();

		listView = new GroupListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listView.setGroupAdapter(new GroupListView.GroupAdapter() {
			@Override
			public int getGroupCount() {
				return titles.size();
			}

			@Override
			public String getTitle(int group) {
				return titles.get(group);
			}

			@Override
			public int getCount(int group) {
				return countries.get(group).size();
			}

			@Override
			public String getText(int group, int position) {
				String[] country = countries.get(group).get(position);
				return country[0] + "  +" + country[1];
			}
		});

		float density = getResources().getDisplayMetrics().density;
		TextView hint = new TextView(context);
		hint.setGravity(Gravity.CENTER);
		hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		hint.setVisibility(View.INVISIBLE);
		LayoutParams hintParams = new LayoutParams((int) (80 * density), (int) (80 * density));
		hintParams.addRule(CENTER_IN_PARENT);
		addView(hint, hintParams);

		SideBar sideBar = new SideBar(context);
		LayoutParams barParams = new LayoutParams((int) (30 * density), LayoutParams.MATCH_PARENT);
		barParams.addRule(ALIGN_PARENT_RIGHT);
		addView(sideBar, barParams);
		sideBar.setTextView(hint);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				int group = titles.indexOf(s);
				if (group != -1) {
					listView.setSelectionGroup(group);
				}
			}
		});
	}

	private void loadCountries() {
		CharacterParser parser = CharacterParser.getInstance();
		TreeMap<String, List<String[]>> byLetter = new TreeMap<String, List<String[]>>();
		for (String line : getResources().getStringArray(R.array.country_list)) {
			int comma = line.lastIndexOf(',');
			String name = line.substring(0, comma).trim();
			String code = line.substring(comma + 1).trim();
			String letter = parser.getSelling(name).substring(0, 1).toUpperCase();
			if (!letter.matches("[A-Z]")) {
				letter = "#";
			}
			List<String[]> group = byLetter.get(letter);
			if (group == null) {
				group = new ArrayList<String[]>();
				byLetter.put(letter, group);
			}
			group.add(new String[] { name, code });
		}
		// "#" sorts before the letters in a TreeMap; it is listed last.
		List<String[]> others = byLetter.remove("#");
		for (String letter : byLetter.keySet()) {
			titles.add(letter);
			countries.add(byLetter.get(letter));
		}
		if (others != null) {
			titles.add("#");
			countries.add(others);
		}
	}

	public void setOnItemClickListener(GroupListView.ItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	/**
	 * @return {name, dial code} of the country at that row of that group, or null for a title row
	 *         or a position outside the list.
	 */
	public String[] getCountry(int group, int position) {
		if (group < 0 || group >= countries.size() || position < 0
				|| position >= countries.get(group).size()) {
			return null;
		}
		String[] country = countries.get(group).get(position);
		return new String[] { country[0], country[1] };
	}
}
