/*
 * Holds one shared instance that shows a popup listing share targets at the bottom of the screen
 * and sends a local image to the target the user taps. show() stores the image path and calls
 * buildPopup() on first use, for a new Activity or after a locale change, then displays the popup.
 * A grid tap goes through selectPlatform(), which stops early when WhatsApp is missing, into
 * doShare(). doShare() fills the ShareSDK parameters and starts the share with a listener that
 * closes the progress dialog and reports the result. The activity field set in buildPopup() is
 * later used by the install check, the share texts and the callbacks, so buildPopup() must run
 * first.
 */
package com.galberex.hp.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.whatsapp.WhatsApp;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.adapter.SharePlatformAdapter;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ScreenUtil;
import com.galberex.hp.util.ToastUtil;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 功能：分享对话列表对话框管理类
 */
public class SharePopWindowManager {
    private static SharePopWindowManager instance = null;

    private PopupWindow popupWindow;
    // 对应的所传的分享id，如-1,0等
    private int shareType = -1;
    // 要分享的图片本地路径
    private String shareFilePath;
    private Activity activity;
    private String currentLocale = null,lastLocale = null;

    /**
     * Created on the first call and held in a static field, so the popup and the last Activity
     * stay referenced between uses.
     */
    public static SharePopWindowManager getInstance() {
        if (instance == null) {
            instance = new SharePopWindowManager();
        }
        return instance;
    }

    /**
     * 判断whatsapp是否安装
     * @return
     */
    private boolean isWhatsAppInstalled() {
        return isAppInstalled("com.whatsapp");
    }

    public boolean isShowing() {
        if (popupWindow != null && popupWindow.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * @param skipTo      点击item后跳转的页面
     * @param parentView  弹窗的父视图
     * @param shareFilePath 分享所需要的数据参数bundle  这里是指分享的本地图片
     */
    public void show(Activity skipTo, View parentView, String shareFilePath) {
        Logger.checkEnabled("SharePopWindowManager","shareFilePath:"+shareFilePath);

        this.shareFilePath = shareFilePath;
        // The first call builds the popup. Later calls reuse it unless they come from another
        // Activity (the stored one may be finished) or the locale changed.
        currentLocale = O2obApplication.getInstance().getResources().getConfiguration().locale.toString();
        // 首次调用、换了页面或语言变化时重建弹窗
        if (lastLocale == null || skipTo != activity) {
            lastLocale = currentLocale;
            buildPopup(skipTo);
        } else {
            if(!currentLocale.equals(lastLocale)){
                lastLocale = currentLocale;
                buildPopup(skipTo);
            }
        }
        // Gravity.BOTTOM with zero offsets puts the popup at the bottom edge of the window that
        // holds parentView.
        popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 构建弹窗页面
     *
     * @param skipTo      点击item后跳转的页面
     */
    public void buildPopup(Activity skipTo) {
        this.activity = skipTo;
        // 获取视图并初始化
        LayoutInflater inflater = skipTo.getLayoutInflater();
        View contentView = inflater.inflate(
                R.layout.layout_share_photo, null, true);

        // The three arrays go to the adapter side by side. The tapped grid position becomes the
        // share type in doShare(), so item 0 must be Facebook, item 1 Twitter and item 2 WhatsApp,
        // and all arrays must keep that order.
        String[] platformIds = skipTo.getResources().getStringArray(R.array.us_envir_share_platform_id_array);
        final String[] iconNames = skipTo.getResources().getStringArray(R.array.us_envir_share_platform_iconname_array);
        String[] names = skipTo.getResources().getStringArray(R.array.us_envir_share_platform_name_array);

        contentView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        GridView sharePlatformGridview = (GridView) contentView.findViewById(R.id.share_pop_gridview);
        sharePlatformGridview.setAdapter(new SharePlatformAdapter(skipTo, platformIds, iconNames, names));
        // measureGridHeight() also sets the grid's own layout height, so every row shows without
        // scrolling inside the popup.
        int gridViewHigh = measureGridHeight(sharePlatformGridview);
        int cannelButtonHigh = ScreenUtil.measureHeight(contentView.findViewById(R.id.cancle));
        sharePlatformGridview.requestFocus();
        sharePlatformGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The activity may have finished since the popup was built, so the progress
                // message is shown only while the activity is alive.
                if(activity != null && !activity.isFinishing()) {
                    DialogManager.showMessage(activity, activity.getString(R.string.share_in_the_background_to_share));
                }
                selectPlatform(position);
                // 埋点统计
                AccountManager.getInstance().reportUserOperation(5);
            }
        });
        // 第一个参数为布局的view 第二个为菜单popwindow的宽 第三个为高
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                gridViewHigh + cannelButtonHigh + 70, true);
        popupWindow.setAnimationStyle(R.style.share_pop_anima);
        // 缺省属性
        popupWindow.setFocusable(false);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());// 设置图片背景
        popupWindow.setOutsideTouchable(true);// 背景可触
    }

    /**
     * 判断相应的应用程序是否安装
     *
     * @param packageName
     *            应用程序包名，如com.tencent.mm
     * @return true:安装了改app，否则false
     */
    private boolean isAppInstalled(String packageName) {
        try {
            // getApplicationInfo throws when the package is unknown, and any exception here counts
            // as not installed. The check relies on activity, which buildPopup() sets.
            PackageManager pkgMgt = activity.getPackageManager();
            pkgMgt.getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * 当选择平台后进行相应的分享
     *
     * @param shareTypeId
     */
    private void selectPlatform(int shareTypeId) {
        shareType = shareTypeId;

        // If WhatsApp is missing, a toast is shown and dismissDialog() closes the progress message
        // the item click just opened. The popup stays open.
        if (shareType == 2 && !isWhatsAppInstalled()) {
            ToastUtil.showToastInMain(activity.getResources().getString(R.string.share_not_install_whatsapp));
            DialogManager.dismissDialog();
            return;
        }
        doShare(shareFilePath,null,null);
    }

    /**
     * Maps shareType to a platform name and fills ShareParams with share type 2 and the image
     * path. Facebook and Twitter also get the default title and text, while WhatsApp gets only the
     * title. A new listener is attached on each call before platform.share() starts the share.
     */
    private void doShare(String imagePath,String url,String text) {
        Platform.ShareParams sp = new Platform.ShareParams();
        String PlatformName = null;
        switch (shareType){
            case 0:
                PlatformName = Facebook.NAME;
                sp.setTitle(activity.getString(R.string.share_title_default));
                sp.setShareType(2);
                sp.setText(activity.getString(R.string.share_text_default));
                sp.setImagePath(imagePath);
                break;
            case 1:
                PlatformName = Twitter.NAME;
                sp.setTitle(activity.getString(R.string.share_title_default));
                sp.setText(activity.getString(R.string.share_text_default));
                sp.setShareType(2);
                sp.setImagePath(imagePath);
                // Only the Twitter path closes the popup before sharing. The other targets keep it
                // open until onComplete() closes it.
                dismiss();
                break;
            case 2:
                PlatformName = WhatsApp.NAME;
                sp.setTitle(activity.getString(R.string.share_title_default));
                sp.setShareType(2);
                sp.setImagePath(imagePath);
                break;
            default:
                break;
        }
        Platform platform = ShareSDK.getPlatform(PlatformName);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onCancel(Platform platform, int i) {
                Logger.checkEnabled("SharePopWindowManager", "onCancel");
                DialogManager.dismissDialog();
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Logger.checkEnabled("SharePopWindowManager", "onComplete 用户信息:" + hashMap.toString());
                DialogManager.dismissDialog();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToastInMain(activity.getResources().getString(R.string.share_success));
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                });

            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Logger.checkEnabled("SharePopWindowManager", throwable.toString());
                DialogManager.dismissDialog();
                ToastUtil.showToastInMain(activity.getResources().getString(R.string.share_failed));
            }
        });

        platform.share(sp);
    }

    /**
     * Sets and returns the grid height needed to show every row. The requested column count comes
     * from a private GridView field via reflection; if that fails, one column per row is assumed.
     */
    public int measureGridHeight(GridView gridView) {
        // With no adapter there is nothing to measure, and the layout height is left as it is.
        ListAdapter adapter = gridView.getAdapter();

        if (adapter == null) {
            return 0;
        }

        // 列数用到了隐藏域
        Class gridClass = gridView.getClass();
        int verticalSpacing = gridView.getVerticalSpacing();
        int rowCount = 0;
        try {
            // The value read is the column count requested on the GridView, and it is stored in
            // rowCount.
            Field requestedNumColumns = gridClass.getDeclaredField("mRequestedNumColumns");
            requestedNumColumns.setAccessible(true);
            rowCount = (int) requestedNumColumns.get(gridView);
        } catch (Exception e) {
            Logger.printThrowable("SharePopWindowManager", e);
        }
        // A failed read leaves 0, and GridView.AUTO_FIT is negative, so both cases fall back to
        // one column.
        if (rowCount <= 0) {
            rowCount = 1;
        }
        int realRowCount = 0;
        // Rounds the item count up to whole rows: 7 items in 3 columns give 7 / 3 + 1 = 3 rows,
        // and 6 items give 2.
        if (adapter.getCount() % rowCount > 0) {
            realRowCount = (adapter.getCount() / rowCount + 1);
        } else {
            realRowCount = (adapter.getCount() / rowCount);
        }

        int totalHeight = 0;
        // Only the first realRowCount items are measured, one per row, so every row is taken to be
        // as tall as one of those items. measure(0, 0) passes UNSPECIFIED specs, so each item
        // reports its natural height.
        for (int i = 0; i < realRowCount; i++) // 只计算每项高度*行数
        {
            View listItem = adapter.getView(i, null, gridView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // params.height最后得到整个GridView完整显示需要的高度
        params.height = totalHeight + (verticalSpacing * (realRowCount - 1));
        gridView.setLayoutParams(params);
        return params.height;
    }
    
    /**
     * Hides the popup but keeps the instance, so show() reuses it unless the Activity or the
     * locale changed.
     */
    public void dismiss() {
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }

}
