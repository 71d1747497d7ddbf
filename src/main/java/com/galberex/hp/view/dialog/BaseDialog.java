/*
 * Base for the app's dialogs. It applies a shared theme, turns off outside-touch dismissal, and
 * gives subclasses an inflater, a DialogExtra and one shared click dispatcher. A subclass tags a
 * button with a ButtonCallback and sets clickHandler as its listener. On a click the handler runs
 * the callback's hooks, reading the selection or text the subclass wrote into extra. It then
 * dismisses unless dismissOnClick is false.
 */
package com.galberex.hp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.easething.happypet.R;

public class BaseDialog extends Dialog {

	/**
	 * Runs only from onBackPressed, after the framework's own back handling; other dismiss paths
	 * never call it.
	 */
	protected DismissCallback dismissCallback;
	/**
	 * Read by ClickHandler after every click, so setting it to false keeps the dialog open after
	 * buttons fire.
	 */
	public boolean dismissOnClick = true;
	public DialogExtra extra;

	protected LayoutInflater inflater;
	protected ClickHandler clickHandler;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (dismissCallback != null) {
			dismissCallback.onDismiss();
		}
	}

	public BaseDialog(Context context) {
		super(context, R.style.MyDialog);
		// Both constructors turn off outside-touch dismissal; some subclasses turn it back on
		// after construction.
		setCanceledOnTouchOutside(false);
		extra = new DialogExtra();
		inflater = LayoutInflater.from(context);
		clickHandler = new ClickHandler(this);
	}

	public BaseDialog(Context context, int themeResId) {
		super(context, themeResId);
		setCanceledOnTouchOutside(false);
		extra = new DialogExtra();
		inflater = LayoutInflater.from(context);
		clickHandler = new ClickHandler(this);
	}
	
	/**
	 * 按钮点击回调函数，可以自定义。 
	 * 	     因为每个Dialog中的按钮数量是不确定的，参数也会个不相同，所以不定义具体接口
	 */
	public class ButtonCallback {
		/**
		 * Empty hooks let a caller override only the ones it needs. Because this is an inner
		 * class, an instance is created through a dialog, e.g. dialog.new ButtonCallback() { ...
		 * }.
		 */
		public void onClick2(Dialog dialog, View view) {
			
		}
		
		public void onClickIndex(Dialog dialog, View view, int index) {
			
		}
		
		public void onClickText(Dialog dialog, View view, String text) {
			
		}
	}

	
	public interface DismissCallback {
		public void onDismiss();
	}

	/**
	 * 各种按钮点击事件的分发器
	 */
	private class ClickHandler implements View.OnClickListener {

		private Dialog dialog;

		public ClickHandler(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			// 只有Tag为ButtonCallback的按钮才会收到回调
			if ( view.getTag() != null) {
				// The tag must be a ButtonCallback or null; any other tag makes this cast throw
				// ClassCastException.
				ButtonCallback cb = (ButtonCallback) view.getTag();
				cb.onClick2(dialog, view);
				// Hooks fire in order: onClick2, then onClickIndex with extra.selectedCount, then
				// onClickText. The text comes from inputView when it is an EditText and from
				// extra.text when inputView is null; for any other view type onClickText is
				// skipped.
				if (view.getTag() != null && extra != null) {
					cb.onClickIndex(dialog, view, extra.selectedCount);
					if (extra.inputView != null) {
					    if (extra.inputView instanceof EditText) {
                                       EditText editText = (EditText) extra.inputView;
						 cb.onClickText(dialog, view, editText.getText()
									.toString());
						}
					} else {
						cb.onClickText(dialog, view, extra.text);
					}
				}
			}
			
			// Dismissal happens even when the button has no callback tag, so a null listener gives
			// a plain closing button.
			if (dismissOnClick) {
				dialog.dismiss();
			}
		}

	}

	public class DialogExtra {
		public int selectedCount = 0;
		public String text = "";
		public View inputView;
	}
}
