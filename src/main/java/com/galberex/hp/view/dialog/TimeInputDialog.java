/*
 * Collects a time as four digits, hours then minutes, from a DigitInputTable keypad, and shows it
 * in an hour view and a minute view. digits holds the characters and digitCount holds how many
 * have been typed. The listener checks each key against the digits before it, pads one-digit
 * values with a leading zero and calls refreshDisplay to redraw. getResult returns the digits only
 * after the confirm key accepted them, and setDialogTitle must come before the first show because
 * onCreate reads the title once.
 */
package com.galberex.hp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.easething.happypet.R;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.DigitInputTable;

public class TimeInputDialog extends Dialog{

	private Context context;
	private char[] digits = new char[4];  //用来记录输入过的数字
	private int digitCount = 0;           //用来记录输入过的数字的个数
	private int hourTens,hourOnes;        //用来记录小时的十位和个位数
	
	private boolean confirmed = false;
	
	private meuserInterface mInterface = new meuserInterface();
	private TextView hourView,minuteView;
	
	private String dialogTitle = "";
	
	/**
	 * beginTime is expected as four characters such as "0730", shown as hour "07" and minute "30".
	 * Any other length is only logged, and the views then start with the array's default
	 * characters.
	 */
	public TimeInputDialog(Context context,String beginTime,int theme) {
		super(context, theme);
		this.context = context;
		
		if(beginTime.length()!=4){
			Logger.checkEnabled("mLog", "Time display error !");
		}else{
			for(int i=0;i<4;i++){
				digits[i] = beginTime.charAt(i);
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_timeinput);
		
		Window dialogWindow = this.getWindow();
		dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);   //设置窗口弹出动画  
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();  //获取对话框当前的值
		dialogWindow.setGravity(Gravity.CENTER);
		lp.alpha = 0.9f;
		dialogWindow.setAttributes(lp);
		
		((TextView)findViewById(R.id.timeDialogTitle)).setText(dialogTitle);
		
		hourView = (TextView)findViewById(R.id.hourinput);
		// These preset digits are only on display: digitCount stays 0, so the first key press
		// starts overwriting from the hour tens.
		hourView.setText(""+digits[0]+digits[1]);
		
		minuteView = (TextView)findViewById(R.id.minuteinput);
		minuteView.setText(""+digits[2]+digits[3]);

		DigitInputTable table = ((DigitInputTable) findViewById(R.id.numinputtable_time));
		
		table.setOnInputListener(mInterface);
	}
	
	class meuserInterface implements DigitInputTable.OnInputListener{

		@Override
		public void onInput(int keyID) {
			if(keyID>=0&&keyID<=9){
				if(digitCount>3){
					return;
				}else if(digitCount == 0 && keyID<=2){
					hourTens = keyID;
				}else if(digitCount == 0 && keyID>2){
					hourTens = 0;
					hourOnes = keyID;
					digits[digitCount] = '0';
					digitCount++;
				}else if(digitCount == 1 && hourTens==2 && keyID>4){
					Toast.makeText(context, context.getResources().getString(R.string.message_time_setting_error),Toast.LENGTH_SHORT).show();
					return;
				}else if(digitCount == 1){
					hourOnes = keyID;
				}else if(digitCount == 2 && hourTens==2 && hourOnes==4){
					Toast.makeText(context, context.getResources().getString(R.string.message_time_setting_error),Toast.LENGTH_SHORT).show();
					return;
				}else if(digitCount == 2 && keyID>5){    //这里当输入的数在 6-9 之间时，补 0
					digits[digitCount] = '0';         
					digitCount++;
				}
				digits[digitCount] = (char) (keyID+'0');
				digitCount++;
			}else if(keyID==-1){
				if(digitCount==0){
					if(minuteView.getText() != null){
						refreshDisplay();
					}
					return;
				}else{
					digitCount--;
				}
			}else if(keyID==10){
				if(digitCount<4){
					Toast.makeText(context, context.getResources().getString(R.string.message_time_setting_incomplete),Toast.LENGTH_SHORT).show();
					return;
				}else{
					int hour = Integer.parseInt(hourView.getText().toString());
					int minute = Integer.parseInt(minuteView.getText().toString());
					// The keys above let no time past 23:59 through (hour 24 takes no minute digit), so
					// this is a second guard. The values are read from the views, which hold all four digits.
					if(hour>24||minute>59||(hour==24&&minute>0)){
						Toast.makeText(context, context.getResources().getString(R.string.message_time_setting_invalid),Toast.LENGTH_SHORT).show();
					}else{
						// confirmed is set before dismiss(), so getResult already returns the
						// digits to any code that runs on dismissal.
						confirmed = true;
						dismiss();
					}
				}
			}
			refreshDisplay();
			
		}
	}
	
	public String getResult() {
		if (confirmed) {
			return String.valueOf(digits);
		} else {
			return "";
		}
	}
	

	public void setDialogTitle(String title){
		dialogTitle = title;
	}
	
	/**
	 * The hour view is only written at counts 0 to 2, and counts 3 and 4 keep it. This holds
	 * because a single key never moves digitCount from below 2 to above 2. A trailing space marks
	 * a missing second digit.
	 */
	public void refreshDisplay(){
		if(digitCount==0){
			hourView.setText("");
			minuteView.setText("");					
		}else if(digitCount==1){
			hourView.setText(""+digits[0]+" ");
			minuteView.setText("");
		}else if(digitCount==2){
			hourView.setText(""+digits[0]+digits[1]);
			minuteView.setText("");
		}else if(digitCount==3){
			minuteView.setText(""+digits[2]+" ");
		}else{
			minuteView.setText(""+digits[2]+digits[3]);
		}
	}
}
