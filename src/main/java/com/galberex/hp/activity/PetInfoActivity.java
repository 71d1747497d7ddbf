/*
 * Shows the pet profile of the Device passed in the launching intent and lets an admin edit it,
 * then saves it locally and through petinfo?method=update. initData decides from the device's
 * admin style whether the form is editable, overlays any server reply from the "petInfo" extra,
 * and fills the form. A new icon comes from the camera or the gallery, then goes through a crop
 * activity, then a background thread that writes the image and posts handler message 4 to reload
 * the view. After a successful save the Pet is stored, the device gets command 30, and a changed
 * icon is uploaded.
 */
package com.galberex.hp.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.Pet;
import com.galberex.hp.bean.InputPatternWatcher;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.PetManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.chart.BitmapUtils;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.PetSelectDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宠物信息
 */
public class PetInfoActivity extends NetworkBaseActivity
		implements View.OnClickListener, View.OnTouchListener {

	/** 标题 */
	private TextView titleText;
	/** 宠物昵称 */
	private EditText nicknameEdit;
	/** 宠物种类 */
	private Spinner petTypeSpinner;
	/** 宠物品种 */
	private EditText breedEdit;
	/** 宠物介绍 */
	private EditText introduceEdit;
	/** 返回按钮 */
	private ImageView backButton;
	/** 宠物图标 */
	private SimpleDraweeView iconView;
	/** 出生日期 */
	private TextView birthdayText;
	/** 保存按钮 */
	private TextView saveText;
	/** 宠物信息布局 */
	private View petInfoContainer;
	/** 性别 */
	private RadioButton maleRadio, femaleRadio;
	/** 裁剪文件 */
	private File cropImageFile;
	/** 出生时间 */
	private int birthYear, birthMonth, birthDay;
	/** 宠物类型 */
	private int petType = 0;
	/** 设备图标 */
	private String deviceIconName;
	/** 设备信息 */
	private Device device;
	/** 判断是否是管理员 */
	boolean isAdmin = false;
	/**
	 * Set when the device carries no admin user style; the form then stays editable and the save
	 * button shows, the same as for an admin.
	 */
	boolean adminStyleMissing = false;
	/** 是否更改头像 */
	private boolean iconChanged = false;

	@Override
	public void initViews() {
		// Kept as a field so the whole form can stay hidden until fillPetInfo finds a Pet to show.
		petInfoContainer = View.inflate(this, R.layout.layout_pet_info,
				null);
		setContentView(petInfoContainer);
		// If the device has no Pet, fillPetInfo never makes this visible, so the screen stays
		// blank rather than showing empty fields.
		petInfoContainer.setVisibility(View.INVISIBLE);
		birthdayText = (TextView) findViewById(R.id.txt_pet_birthday);
		titleText = (TextView) findViewById(R.id.common_title_name);
		nicknameEdit = (EditText) findViewById(R.id.txt_pet_nickname);
		petTypeSpinner = (Spinner) findViewById(R.id.spinner_pet_type);
		breedEdit = (EditText) findViewById(R.id.txt_pet_breed);
		introduceEdit = (EditText) findViewById(R.id.txt_pet_introduce);
		backButton = (ImageView) findViewById(R.id.common_title_button_left);
		iconView = (SimpleDraweeView) findViewById(R.id.img_pet_icon);
		saveText = (TextView) findViewById(R.id.tv_save_pet_info);
		maleRadio = (RadioButton) findViewById(R.id.rb_pet_sex_male);
		femaleRadio = (RadioButton) findViewById(R.id.rb_pet_sex_female);
		titleText.setText(getString(R.string.pet_info));
	}

	@Override
	public void bindListeners() {
		birthdayText.setOnClickListener(this);
		backButton.setOnClickListener(this);
		iconView.setOnClickListener(this);
		saveText.setOnClickListener(this);
		// A touch listener rather than a click listener: for dog or cat the field has TYPE_NULL
		// input, so a touch down opens the breed picker, and onTouch returns false so the EditText
		// still gets the event.
		breedEdit.setOnTouchListener(this);
		nicknameEdit.addTextChangedListener(new InputPatternWatcher(nicknameEdit));
		breedEdit.addTextChangedListener(new InputPatternWatcher(breedEdit));
		introduceEdit.addTextChangedListener(new InputPatternWatcher(introduceEdit));
	}

	@Override
	public void initTracking() {
		super.initTracking();
		AppConfig.getInstance().registerActivity(activity, "PetInfoActivity");
	}

	@Override
	public void initData() {
		// The intent must carry a Device under "device"; without it the getDeviceName call below
		// throws.
		device = (Device) getIntent().getSerializableExtra("device");
		nicknameEdit.setText(translateDeviceName(device.getDeviceName()));
		String adminUserStyle = device.getAdminUserStyle();
		// Null or empty style marks it missing; "0" makes the form read-only; any other integer,
		// such as "1", marks an admin. A non-numeric style makes parseInt throw.
		if (adminUserStyle == null || "".equals(adminUserStyle)) {
			adminStyleMissing = true;
		} else {
			if (Integer.parseInt(adminUserStyle) == 0) {
				isAdmin = false;
				disableEditing();
			} else {
				isAdmin = true;
			}
		}
		// The save button is hidden only for the "0" style, the one case where disableEditing ran.
		if (isAdmin || adminStyleMissing) {
			saveText.setVisibility(View.VISIBLE);
		} else {
			saveText.setVisibility(View.GONE);
		}
		// Must run before fillPetInfo, whose setSelection(petType) needs the adapter's three
		// entries in place.
		setupPetTypeSpinner();
		// Runs before fillPetInfo so that server values replace the locally saved ones before they
		// reach the views.
		readPetInfo(getIntent().getStringExtra("petInfo"));
		fillPetInfo();
	}

	/**
	 * The extra "petInfo" is the reply of petinfo?method=load. Its "petInfo" object, named as
	 * petinfo?method=update sends it, fills the device's name and Pet before the form shows them;
	 * a reply without one, or a field it lacks, leaves the locally saved value.
	 */
	private void readPetInfo(String reply) {
		if (reply == null) {
			return;
		}
		try {
			JSONObject info = new JSONObject(reply).optJSONObject("petInfo");
			if (info == null) {
				return;
			}
			// optString with the current value as fallback keeps the local value for any key the
			// reply lacks.
			device.setDeviceName(info.optString("deviceName", device.getDeviceName()));
			Pet pet = device.getPet();
			pet.setBirthday(info.optString("birthday", pet.getBirthday()));
			pet.setSpecies(info.optString("species", pet.getSpecies()));
			pet.setVarieties(info.optString("varieties", pet.getVarieties()));
			pet.setGender(info.optString("gender", pet.getGender()));
			pet.setIntroduction(info.optString("introduction", pet.getIntroduction()));
		} catch (JSONException e) {
			Logger.printThrowable("PetInfoActivity", e);
		}
	}

	private String translateDeviceName(String name) {
		// Only this exact default name is swapped, and only outside a Chinese locale; any name the
		// user chose passes through unchanged. Since the translated text fills nicknameEdit, an
		// unedited save sends "Pet feeder" back as the name.
		if (!AppUtil.isChineseLocale() && "宠物喂食器".equals(name)) {
			return "Pet feeder";
		}
		return name;
	}

	private void enableTextInput(EditText editText) {
		// With text input the soft keyboard opens, so for the "other" type the breed is typed by
		// hand.
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	private void disableTextInput(EditText editText) {
		// TYPE_NULL keeps the keyboard closed, so a touch on the breed field only opens the
		// picker.
		editText.setInputType(InputType.TYPE_NULL);
	}

	/**
	 * Uses reflection to set TextView's private cursor drawable; a resId of 0 hides the cursor
	 * instead. If the field is not found, getDeclaredField throws before the visibility is
	 * changed, so nothing changes and the exception is logged.
	 */
	private void setCursorDrawableRes(EditText editText, int resId) {
		Field f;
		try {
			f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			if (resId == 0) {
				editText.setCursorVisible(false);
			} else {
				editText.setCursorVisible(true);
			}
			f.set(editText, resId);//设置光标
		} catch (NoSuchFieldException e) {
			Logger.printThrowable("PetInfoActivity", e);
		} catch (IllegalAccessException e) {
			Logger.printThrowable("PetInfoActivity", e);
		}
	}

	/**
	 * 出生日期选择
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month,
				int dayOfMonth) {
			// The month from DatePicker is zero-based; updateBirthdayText adds 1 only for display.
			birthYear = year;
			birthMonth = month;
			birthDay = dayOfMonth;
			updateBirthdayText();
		}

		private void updateBirthdayText() {
			// Unpadded year-month-day text, for example 2020, month 0, day 5 gives "2020-1-5";
			// savePetInfo sends this text as the birthday.
			birthdayText.setText(birthYear + "-" + (birthMonth + 1) + "-" + birthDay);
		}
	};

	/**
	 * onStop 时不做任何处理的日期选择框
	 */
	private class NoStopDatePickerDialog extends DatePickerDialog {
		public NoStopDatePickerDialog(Context context,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		/**
		 * The empty body replaces DatePickerDialog's own onStop, so no superclass step runs when
		 * the dialog stops.
		 */
		@Override
		protected void onStop() {}

	}

	/**
	 * 获取裁剪图的Intent
	 */
	public Intent buildCropIntent(Uri uri, Uri output) {
		// Asks for a square 300 by 300 crop written as JPEG to the output URI, with return-data
		// false, so the result is read from the file rather than from the result Intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		Logger.checkEnabled("crop", "getCropImageIntent()");
		return intent;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Points at the same fixed file the camera capture writes to, and is set before any branch
		// so the crop request below has its target.
		cropImageFile = new File(FileManager.getCropDir(), "crop_img.png");
		// A cancelled or failed result ends here for every request code, leaving the current icon
		// unchanged.
		if (resultCode != RESULT_OK) {
			Logger.checkEnabled("crop", "resultCode:" + resultCode);
			return;
		}
		if (resultCode == RESULT_OK) {
			Logger.checkEnabled("crop", "resultCode:" + resultCode);
		}
		//裁剪返回
		if (requestCode == 0) {
			// Request code 0 is the crop returning; the cropped image is in crop_img.png.
			saveCroppedBitmap();
			return;
		}

		Uri picUri = null;
		// Request code 2 is the camera. When it returns no data, the photo is in crop_img.png; it
		// is decoded within 512 by 512 and saved back to its own path before cropping.
		if (requestCode == 2) {
			if (data != null) {
				picUri = data.getData();
			} else {
				picUri = Uri.fromFile(new File(FileManager.getCropDir(), "crop_img.png"));
				Bitmap bmp = BitmapUtils.decodeBitmap(picUri,512,512);
				BitmapUtils.saveBitmap(bmp,BitmapUtils.getRealPath(O2obApplication.getInstance(),picUri),true);
			}
		} else if (requestCode == 3) {
			// Request code 3 is the gallery pick, which returns the chosen image's URI in data.
			picUri = data.getData();
		}

		// Both sources go on to the crop activity under request code 0, which brings control back
		// to saveCroppedBitmap.
		Intent intent = buildCropIntent(picUri, Uri.fromFile(cropImageFile));
		startActivityForResult(intent, 0);
	}

	/**
	 * 保存裁剪后的图
	 */
	private void saveCroppedBitmap() {
		// Decoding and writing run on a worker thread; the view is updated later through handler
		// message 4 on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Also sets deviceIconName, so message 4 loads the temp file; uploadDeviceIcon
				// rebuilds the same temp name to find the file.
				deviceIconName = FileManager.getTempDeviceIconName(device.getDeviceId());
				String picSavePath = FileManager.getPictureDir() + "/" + deviceIconName;
				Uri fileUri = Uri.parse("file://" + picSavePath);

				// Evicts any cached image at this file URI, so Fresco reloads the new content
				// written to the same path.
				Fresco.getImagePipeline().evictFromCache(fileUri);

				// Decodes the crop bounded to 200 by 200 and writes it as JPEG at quality 100 over
				// the temp icon file.
				Bitmap bitmap = BitmapUtils.decodeBitmap(new File(FileManager.getCropDir(), "crop_img.png").getAbsolutePath(), 200, 200);
				FileOutputStream fops = null;
				try {
					fops = new FileOutputStream(picSavePath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fops);
					fops.flush();
					fops.close();
				} catch (FileNotFoundException e) {
					Logger.printThrowable("PetInfoActivity", e);
				} catch (IOException e) {
					Logger.printThrowable("PetInfoActivity", e);
				}
				// Tells onSaveSucceeded to upload the icon; the new icon reaches the server only
				// after a successful save.
				iconChanged = true;
				handler.sendEmptyMessage(4);
			}
		}).start();
	}

	/**
	 * 点击保存按钮
	 */
	private void onSaveClicked() {
		savePetInfo();
	}

	/**
	 * 保存宠物信息成功后的操作
	 */
	private void onSaveSucceeded() {
		// Runs only from the update request's onSuccess, after the Pet has been filled from the
		// form.
		showSaveSuccessMessage();
		Pet pet = device.getPet();
		// 更新本地的宠物信息
		PetManager.getInstance().savePet(pet);
		// 发送到设备,通知更新
		JSONObject param = new JSONObject();
		try {
			param.put("deviceName", device.getDeviceName());
		} catch (JSONException e) {
			Logger.printThrowable("PetInfoActivity", e);
		}
		// Command 30 carries only the new device name and is sent as a chat message addressed by
		// device id.
		String petInfoMessage = CommandHandler.buildCommandJson((byte) 30, param);
		OpenFireManager.sendChatMessage(device.getDeviceId(), petInfoMessage);
		if (iconChanged) {
			uploadDeviceIcon();
		}
	}

	private void uploadDeviceIcon() {
		// The temp file is uploaded under the device's final icon name, with the device identifier
		// and the login session's auth query appended.
		String tempIconName = FileManager.getTempDeviceIconName(device.getDeviceId());
		final String iconName = FileManager.getDeviceIconName(device.getDeviceId());
		String path = ServerConfig.getInstance().getPluginUrl() + "image?method=uploadDeviceIcon"
				+ "&imageFileName=" + iconName + "&id=" + device.getDeviceIdentifer() + LoginSession.getInstance().buildAuthQuery();
		final File tempFile = new File(FileManager.getPictureDir() + "/" + tempIconName);
		// Only onFail is overridden: it removes any local file under the final name, evicts that
		// file's cached URI, and renames the temp file into place, logging whether the rename
		// worked.
		FileManager.uploadFileWithDialog(activity, path, tempFile, false, null, new TimeoutCallback() {
			@Override
			public void onFail(String description) {
				Logger.checkEnabled("PetInfoActivity", description);
				File localIconFile = new File(FileManager.getPictureDir() + "/" + iconName);
				if (localIconFile.exists()) {
					// File.renameTo is not guaranteed to replace an existing file, so the old one
					// is deleted first.
					localIconFile.delete();
				}
				Uri localIconUri = Uri.parse("file://" + localIconFile.getAbsolutePath());
				Fresco.getImagePipeline().evictFromCache(localIconUri);
				boolean result = tempFile.renameTo(localIconFile);
				Logger.checkEnabled("PetInfoActivity", result ? "修改成功!" : "修改失败!");
			}

		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txt_pet_birthday:
			// The picker opens through handler message 0 instead of directly.
			handler.sendEmptyMessage(0);
			break;

		case R.id.common_title_button_left:
			// 返回按钮点击事件
			closeWithTransition();
			break;
		case R.id.img_pet_icon:
			/**
			 * 宠物头像点击事件
			 */
			final Dialog dialog = new Dialog(activity, R.style.Dialog);
			dialog.setContentView(R.layout.equipmentmanagement_changeicon_dailog);
			dialog.setCanceledOnTouchOutside(true);
			Window window = dialog.getWindow();
			View mBtn_Txt_CameraPic = window.findViewById(R.id.mBtn_Txt_CameraPic);
			View mBtn_Txt_GalleryPic = window.findViewById(R.id.mBtn_Txt_GalleryPic);
			mBtn_Txt_CameraPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// EXTRA_OUTPUT makes the camera write the full photo to crop_img.png, which is
					// why request 2 may return with null data.
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(FileManager.getCropDir(), "crop_img.png")));
					startActivityForResult(intent, 2);
				}
			});
			mBtn_Txt_GalleryPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent, 3);
				}
			});
			window.setWindowAnimations(R.style.dialogWindowAnim);
			WindowManager.LayoutParams lp = window.getAttributes();
			window.setGravity(Gravity.CENTER);
			// The dialog takes 80% of the screen width and 25% of its height; a 1080 by 1920
			// screen gives 864 by 480, drawn at 0.9 alpha.
			Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
			int screenWidth = defaultDisplay.getWidth();
			int screenHeight = defaultDisplay.getHeight();
			lp.width = (int) (screenWidth * 0.8);
			lp.height = (int) (screenHeight * 0.25);
			lp.alpha = 0.9f;
			window.setAttributes(lp);
			dialog.show();
			break;
		case R.id.tv_save_pet_info:
			onSaveClicked();
			break;
		case R.id.txt_pet_breed:
			showBreedOptions();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key leaves with the same slide-right animation as the title's back button.
			closeWithTransition();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == R.id.txt_pet_breed
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			showBreedOptions();
		}
		return false;
	}

	private void closeWithTransition() {
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
		activity.finish();
	}

	private void showBreedOptions() {
		// 类型为“其他”时品种由用户手动输入
		if (petType != 2) {
			PetSelectDialog dialog = new PetSelectDialog(activity, petType);
			dialog.setConfirmButton(getString(R.string.yes), new BaseDialog(
					activity).new ButtonCallback() {
				@Override
				public void onClickText(Dialog dialog, View view,
						String resultInfo) {
					Logger.checkEnabled("Spinner:", "resultInfo:" + resultInfo);
					breedEdit.setText(resultInfo);
				}
			});
			dialog.setCancelButton(getString(R.string.no), new BaseDialog(
					activity).new ButtonCallback() {
				@Override
				public void onClick2(Dialog dialog, View view) {
				}
			});
			dialog.showLarge();
		}
	}

	private void showBirthdayPicker() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// The picker always opens on today's date rather than the stored birthday; these fields
		// are overwritten even if the user then cancels.
		birthYear = calendar.get(Calendar.YEAR);
		birthMonth = calendar.get(Calendar.MONTH);
		birthDay = calendar.get(Calendar.DAY_OF_MONTH);
		NoStopDatePickerDialog dialog = new NoStopDatePickerDialog(activity, dateSetListener, birthYear, birthMonth, birthDay);
		dialog.show();
	}

	/**
	 * Built with the no-argument constructor during field setup on the main thread, so its
	 * messages run where views may be touched.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message codes: 0 opens the birthday picker, 2 refills the form, 4 reloads the icon
			// from deviceIconName.
			switch (msg.what) {
			case 0:
				showBirthdayPicker();
				break;
			case 2:
				fillPetInfo();
				break;
			case 4:
				FrescoImageLoader.loadImageUri(iconView,
						FileManager.getPictureUrl() + "/" + deviceIconName);
				break;
			default:
				break;

			}
		}
	};

	/**
	 * 禁止宠物信息修改
	 */
	private void disableEditing() {
		// Makes every input read-only; the save button is hidden separately in initData.
		nicknameEdit.setFocusable(false);
		nicknameEdit.setFocusableInTouchMode(false);
		petTypeSpinner.setEnabled(false);
		breedEdit.setFocusable(false);
		breedEdit.setFocusableInTouchMode(false);
		introduceEdit.setFocusable(false);
		introduceEdit.setFocusableInTouchMode(false);
		breedEdit.setEnabled(false);
		birthdayText.setEnabled(false);
		iconView.setEnabled(false);
		maleRadio.setEnabled(false);
		femaleRadio.setEnabled(false);
	}

	private void setupPetTypeSpinner() {
		//data
		List<Map<String, String>> data = new ArrayList<>();
		Map<String, String> item = new HashMap<>();
		item.put("name", getResources().getString(R.string.petinfo_pettype_dog));//狗
		data.add(item);
		item = new HashMap<>();
		item.put("name", getResources().getString(R.string.petinfo_pettype_cat));//猫
		data.add(item);
		item = new HashMap<>();
		item.put("name", getResources().getString(R.string.petinfo_pettype_other));//其他
		data.add(item);
		//adapter
		SimpleAdapter spinnerAdapter = new SimpleAdapter(activity, data, R.layout.layout_pet_type_item
				, new String[] { "name" }, new int[] { R.id.txt_pet_type_name });
		petTypeSpinner.setAdapter(spinnerAdapter);
		petTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A real type change clears the breed. The first callback after fillPetInfo's
				// setSelection sees position equal to petType, which fillPetInfo set first, so the
				// loaded breed survives.
				if (position != petType) {
					breedEdit.getText().clear();
				}
				// Only "other" allows typing, with a visible cursor; dog and cat take the breed
				// from the picker.
				if (position == 2) {
					setCursorDrawableRes(breedEdit, R.drawable.color_cursor);
					enableTextInput(breedEdit);
				} else {
					setCursorDrawableRes(breedEdit, 0);
					disableTextInput(breedEdit);
				}
				petType = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}

		});
	}

	private void showSaveSuccessMessage() {
		Map<String, String> param = new HashMap<>();
		param.put("title", getString(R.string.message_dialog_system_alert));
		param.put("content", getString(R.string.save_success));
		DialogManager.showConfirmDialog(activity, param, false, null);
	}

	private void fillPetInfo() {
		String _birthday;
		String _petName;
		String _breed;
		String _introduce;
		// Resets the icon name to the device's stored icon, dropping any temp name from an unsaved
		// crop.
		deviceIconName = device.getDeviceIcon();
		Pet pet = device.getPet();
		// Without a Pet nothing is filled and the form stays invisible.
		if (pet != null) {
			_petName = device.getDeviceName();
			_birthday = pet.getBirthday();
			_breed = pet.getVarieties();
			try {
				// A null or non-numeric species falls back to 0, the first spinner entry; for
				// example "1" selects the second.
				petType = Integer.parseInt(pet.getSpecies());
			} catch (NumberFormatException | NullPointerException e) {
				petType = 0;
			}
			String gender = pet.getGender();
			// A missing gender counts as "1", male; any value other than "1" shows female. On
			// save, male is sent as "1" and female as "0".
			if (gender == null) {
				gender = "1";
			}
			_introduce = pet.getIntroduction();
			nicknameEdit.setText(translateDeviceName(_petName));
			breedEdit.setText(_breed);
			introduceEdit.setText(_introduce);
			birthdayText.setText(_birthday);
			petTypeSpinner.setSelection(petType);
			if ("1".equals(gender)) {
				maleRadio.setChecked(true);
				femaleRadio.setChecked(false);
			} else {
				maleRadio.setChecked(false);
				femaleRadio.setChecked(true);
			}
			petInfoContainer.setVisibility(View.VISIBLE);
			FrescoImageLoader.loadImageUri(iconView, FileManager.getPictureUrl()
					+ "/" + deviceIconName);
		}
	}

	/**
	 * 上传宠物信息
	 */
	private void savePetInfo() {
		// The birthday is whatever the text view shows: the stored string or the picker's unpadded
		// format.
		final String nickname = nicknameEdit.getText().toString();
		final String birthday = birthdayText.getText().toString();
		// 修改device中的基本信息
		device.setDeviceName(nickname);
		device.setDeviceIntroduce(introduceEdit.getText().toString());
		// 更新本地记录
		DeviceManager.getInstance().update(device);
		//访问服务器的更新桩
		Map<String, String> param = new HashMap<>();
		// Species is the spinner index and gender is 1 or 0, matching what the success callback
		// stores in the Pet.
		param.put("deviceIdentifer", device.getDeviceIdentifer().toString());
		param.put("deviceName", nickname);
		param.put("birthday", birthday);
		param.put("species", String.valueOf(petType));
		param.put("varieties", breedEdit.getText().toString());
		param.put("gender", String.valueOf(maleRadio.isChecked() ? 1 : 0));
		param.put("introduction", device.getDeviceIntroduce());
		String url = "petinfo?method=update";
		VolleyRequest.sendRequest(url, param,
				new VolleyCallback(activity, getString(R.string.dialog_msg_take_picture)) {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						Logger.checkEnabled("updatePetInfo:", jsonObject.toString());
						Pet pet = device.getPet();
						// Saved under the device's identifier, the key Device.getPet loads by.
						pet.setId(device.getDeviceIdentifer());
						pet.setDeviceIdentifer(device.getDeviceIdentifer());
						// Nickname and birthday were captured at click time, while breed, type,
						// gender and introduction are read from the views again when the reply
						// arrives.
						pet.setDeviceName(nickname);
						pet.setBirthday(birthday);
						pet.setSpecies(String.valueOf(petType));
						pet.setVarieties(breedEdit.getText().toString());
						pet.setGender(String.valueOf(maleRadio.isChecked() ? 1 : 0));
						pet.setIntroduction(introduceEdit.getText().toString());
						PetManager.getInstance().savePet(pet);
						onSaveSucceeded();
					}

					@Override
					public void onError(VolleyError volleyError) {
						// A failure is only logged; the Pet is not saved and no success dialog or
						// device command follows.
						Logger.printThrowable("PetInfoActivity", volleyError);
					}
				});
	}
}
