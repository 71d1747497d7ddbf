/*
 * Builds the slides of an image carousel from remote pictures. Each URL becomes a SimpleDraweeView
 * that FrescoImageLoader fills, with a file in the advert directory as its cache target, and the
 * view is appended through the base class's addViewItem. setupLayoutByImageUrl2 first empties that
 * directory, then turns each advert's content into a URL through ServerConfig, and hides the whole
 * view when the list is null or empty.
 */
package com.galberex.hp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.galberex.hp.bean.Adverts;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.view.indicator.ImageIndicatorView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

/**
 * 网络图片轮播indicator
 */
public class NetworkImageIndicatorView extends ImageIndicatorView {

    public NetworkImageIndicatorView(Context context) {
        super(context);
    }

    public NetworkImageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupLayoutByImageUrl(List<String> urlList) {
        for (String url : urlList) {
            SimpleDraweeView view = new SimpleDraweeView(getContext());
            // Cached in the advert directory under the URL's last segment: ".../img/a.png" is
            // kept as "<advert dir>/a.png".
            FrescoImageLoader.loadImageFromCache(view, url, FileManager.getAdvertDir() + url.substring(url.lastIndexOf("/"), url.length()));
            addViewItem(view);
        }
    }

    /**
     * Deletes only the direct entries of the folder. A non-empty subfolder stays, because
     * File.delete does not remove a directory that still has contents.
     */
    private void clearDirectory(String filePath) {
        File file = new File(filePath);// 清楚文件夹下所有文件
        File[] files;
        if (file.exists()) {
            files = file.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
    }

    public void setupLayoutByImageUrl2(List<Adverts> urlList) {
        String dir = FileManager.getAdvertDir();
        // Emptying the directory first drops the files cached for an earlier advert list, so each
        // advert is cached again under a fresh file.
        clearDirectory(dir);
        if (urlList != null && !urlList.isEmpty()) {
            for (Adverts advert : urlList) {
                String url = ServerConfig.getInstance().getAdvertUrl(advert.getContent());
                SimpleDraweeView view = new SimpleDraweeView(getContext());
                // The cache file is named by the advert content itself, so content "b.jpg" is kept
                // as "<advert dir>/b.jpg".
                FrescoImageLoader.loadImageFromCache(view, url, dir + "/" + advert.getContent());
                addViewItem(view);
            }
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }
}
