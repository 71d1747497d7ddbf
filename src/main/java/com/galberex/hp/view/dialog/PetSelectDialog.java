/*
 * Lets the user pick one breed from a sorted list indexed by letter. initViews picks a string
 * array by animal type and locale, gives each name a sort letter, sorts the items and fills the
 * list. A side bar of letters scrolls to the first item with that letter. Tapping an item keeps at
 * most one selected and stores its name in extra.text. The base clickHandler passes that name to
 * onClickText when confirm or cancel is tapped.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.view.sortlistview.CharacterParser;
import com.galberex.hp.view.sortlistview.PetItem;
import com.galberex.hp.view.sortlistview.PetListAdapter;
import com.galberex.hp.view.sortlistview.PinyinComparator;
import com.galberex.hp.view.sortlistview.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PetSelectDialog extends BaseDialog {

	private Activity activity;
	private Button confirmButton;
	private Button cancelButton;
	private CharacterParser parser;
	private PinyinComparator comparator;
	private PetListAdapter adapter;
	private int animalType;
	private SideBar sideBar;
	private TextView letterHint;
	/**
	 * The same list the adapter shows; selection flags are flipped here and the adapter is then
	 * told to redraw.
	 */
	private List<PetItem> items;

	private LayoutInflater inflater3;
	private View contentView;

	private ListView listView;

	public PetSelectDialog(Activity activity, int animalType) {
		super(activity);

		this.activity = activity;
		this.animalType = animalType;
		extra = new DialogExtra();

		if (inflater3 == null) {
			inflater3 = LayoutInflater.from(activity);
		}

		// setContentView must come before initViews, which finds its views through the dialog.
		contentView = inflater3 .inflate(R.layout.layout_happypet_dialog, null);
		setContentView(contentView);

		initViews();

	}


	public void initViews() {
		parser = CharacterParser.getInstance();
		comparator = new PinyinComparator();

		// Dialog.findViewById searches the content set in the constructor, so these lookups depend
		// on setContentView having run.
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		letterHint = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(letterHint);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {

			// Runs only when the user touches the bar, after initViews has created the adapter. A
			// position of -1, meaning no item has that letter, leaves the list where it is.
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}

			}
		});

		listView = (ListView) findViewById(R.id.country_lvcountry);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Toggles the tapped item, then clears every other one, so at most one stays
				// selected.
				if (items.get(position).isSelected()) {
					items.get(position).setSelected(false);
				} else {
					items.get(position).setSelected(true);
				}

				for (int i = 0; i < items.size(); i++) {

					if (position != i) {
						items.get(i).setSelected(false);
					}

				}

				adapter.notifyDataSetChanged();

				// Stored whether the tap selected or deselected the item, so extra.text holds the
				// last tapped name.
				extra.text = items.get(position).getName();

			}
		});

		// Type 0 uses the dog lists and type 1 the cat lists; any other value keeps the base dog
		// array. Under the China locale the base array is kept; other locales pick the _tw, _br or
		// _en variant.
		int petArrayId = R.array.dog;
		switch (animalType) {
		case 0:
			petArrayId = R.array.dog;
			if (AppUtil.isChinaLocale()) {
			} else if (AppUtil.isTraditionalChineseLocale()) {
				petArrayId = R.array.dog_tw;
			} else if (AppUtil.isPortugueseLocale()) {
				petArrayId = R.array.dog_br;
			} else {
				petArrayId = R.array.dog_en;
			}
			break;
		case 1:
			petArrayId = R.array.cat;
			if (AppUtil.isChinaLocale()) {

			} else if (AppUtil.isTraditionalChineseLocale()) {
				petArrayId = R.array.cat_tw;
			} else if (AppUtil.isPortugueseLocale()) {
				petArrayId = R.array.cat_br;
			} else {
				petArrayId = R.array.cat_en;
			}
			break;
		case 2:
			break;
		default:
			break;
		}

		String[] petDataArray = activity.getResources().getStringArray(petArrayId);
		items = buildItems(petDataArray);

		// Sorted before the adapter takes the list, so the adapter shows items in comparator
		// order.
		Collections.sort(items, comparator);
		adapter = new PetListAdapter(activity, items);
		listView.setAdapter(adapter);

	}

	/**
	 * 为ListView填充数据
	 * 
	 * @param data
	 * @return
	 */
	private List<PetItem> buildItems(String[] data) {
		List<PetItem> items = new ArrayList<PetItem>();

		for (int n = 0; n < data.length; n++) {
			PetItem item = new PetItem();
			item.setName(data[n]);
			// The sort letter is the first pinyin character in upper case. For example, a name
			// whose pinyin starts with "g" gets "G", while one starting with a digit or symbol
			// gets "#".
			String pinyin = parser.getSelling(data[n]);
			String sortString = pinyin.substring(0, 1).toUpperCase();

			if (sortString.matches("[A-Z]")) {
				item.setSortLetter(sortString.toUpperCase());
			} else {
				item.setSortLetter("#");
			}

			items.add(item);
		}

		return items;
	}

	/**
	 * 绑定确认按钮
	 * 
	 * @param text
	 *            : 按钮上的文字
	 * @param listener
	 *            : 点击到来的接口回调
	 */
	public PetSelectDialog setConfirmButton(String text, ButtonCallback listener) {
		// Confirm and cancel both route through clickHandler. Because inputView stays null here,
		// the handler passes extra.text to onClickText, then dismisses.
		confirmButton = (Button) contentView.findViewById(R.id.confirm);
		confirmButton.setText(text);
		confirmButton.setTag(listener);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(clickHandler);
		return this;
	}

	/**
	 * 绑定取消按钮
	 * 
	 * @param text
	 *            : 按钮上的文字
	 * @param listener
	 *            : 点击到来的接口回调
	 */
	public PetSelectDialog setCancelButton(String text, ButtonCallback listener) {
		cancelButton = (Button) contentView.findViewById(R.id.cancle);
		cancelButton.setText(text);
		cancelButton.setTag(listener);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(clickHandler);
		return this;
	}

	/**
	 * 设置dialog背景渐变的动画，并去除系统默认的边框
	 */
	public void applyWindowStyle() {
		Window dialogWindow = getWindow();
		dialogWindow.setWindowAnimations(R.style.dialogWindowAnim); // add animation
		dialogWindow.setBackgroundDrawableResource(R.color.transparent);// set background has transparent 
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.alpha = 1.0f;      
		lp.gravity = Gravity.CENTER;      
		dialogWindow.setAttributes(lp);
	}

	/**
	 * 设置大尺寸dialog,宽度和高度均为屏幕的80%
	 * 
	 */
	public void showLarge() {
		applyWindowStyle();
		show();

		Display d = this.activity.getWindowManager().getDefaultDisplay();
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		// Four fifths of each display side, e.g. 1080x1920 gives 864x1536 pixels, applied after
		// show.
		p.width = (int) (d.getWidth() * 4 / 5);
		p.height = (int) (d.getHeight() * 4 / 5);
		dialogWindow.setAttributes(p);

	}
	
}
