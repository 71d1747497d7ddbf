package com.galberex.hp.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easething.happypet.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;
import com.galberex.hp.view.SharePopWindowManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-screen pager over PNG pictures. It is opened with "data" (the grid's picture list),
 * "index" as the start page and "action" equal to "share" to show a share button.
 */
public class PictureScaleFragment extends BaseFragment implements OnClickListener {

    private View rootView;
    private ViewPager viewPager;
    private TextView titleNameText;
    private TextView shareText;
    /**
     * The exact list instance sent by the grid; each map's "path" is an absolute file path.
     */
    private List<Map<String, Object>> photoList = null;
    private int startIndex = 0;

    /**
     * Runs only while attached and after the pager is found, because the adapter takes its
     * inflater from the activity. A null list leaves the pager without an adapter.
     */
    private void setupPager() {
        if (getActivity() != null && viewPager != null) {
            if (photoList != null) {
                viewPager.setAdapter(new PhotoPagerAdapter(photoList));
            } else {
                viewPager.setAdapter(null);
            }
            viewPager.setCurrentItem(startIndex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.picture, container, false);
        Bundle args = getArguments();
        // Arguments must be set before the view is created; the cast relies on the list shape the
        // grid fragment puts under "data".
        photoList = (List<Map<String, Object>>) args.getSerializable("data");
        startIndex = args.getInt("index");
        String extra = args.getString("action");
        rootView.findViewById(R.id.common_title_button_left).setOnClickListener(this);
        titleNameText = (TextView) rootView.findViewById(R.id.common_title_name);
        titleNameText.setText(R.string.picture);
        if ("share".equals(extra)) {
            shareText = (TextView) rootView.findViewById(R.id.common_title_text_right);
            shareText.setVisibility(View.VISIBLE);
            shareText.setText(R.string.share);
            shareText.setOnClickListener(this);
        }
        initViewPager();
        O2obApplication.getInstance().counter = 1;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.checkEnabled("PictureScaleFragment", "onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
        DialogManager.dismissDialog();
        SharePopWindowManager.getInstance().dismiss();
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_button_left:
                // Popping right away brings the hidden grid back, with the slide-back animations
                // set when this fragment was added.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                break;
            case R.id.common_title_text_right:
            case R.id.img_close_share:
                shareCurrent();
                break;
        }
    }

    private void shareCurrent() {
        String path = photoList.get(viewPager.getCurrentItem()).get("path").toString().replace("file://", "");
        if (path != null) {
            SharePopWindowManager manager = SharePopWindowManager.getInstance();
            if (manager.isShowing()) {
                manager.dismiss();
            } else {
                manager.show(getActivity(), titleNameText, path);
            }
        } else {
            ToastUtil.showToastInMain(getActivity().getString(R.string.message_share_photo_none_select));
        }
    }

    /**
     * Builds the same kind of list as the grid loader, but from the camera photo directory: newest
     * first, with only names whose text after the first dot is "png".
     */
    public List<Map<String, Object>> loadPhotoList() {
        List<Map<String, Object>> result = new ArrayList<>();
        List<File> files = Arrays.asList(new File(FileManager.getHoisonPhotoDir()).listFiles());
        // Newest files first
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Newer files come first; for equal times the result is -1 whichever order the
                // files are passed in.
                return f1.lastModified() >= f2.lastModified() ? -1 : 1;
            }
        });
        for (File file : files) {
            String name = file.getName();
            String extension = name.substring(name.indexOf(".") + 1, name.length());
            if (!"png".equalsIgnoreCase(extension)) continue;
            Map<String, Object> item = new HashMap<>();
            item.put("path", file.getAbsolutePath());
            item.put("isSelect", false);
            result.add(item);
        }
        return result;
    }

    public void initViewPager() {
        viewPager = (ViewPager) rootView.findViewById(R.id.photoopen_viwepage);
        setupPager();
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        private List<Map<String, Object>> photos;
        /**
         * Taken from the activity when the adapter is built, so the adapter can only be created
         * while the fragment is attached.
         */
        private LayoutInflater inflater = PictureScaleFragment.this.getActivity().getLayoutInflater();

        public PhotoPagerAdapter(List<Map<String, Object>> photos) {
            this.photos = photos;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
            Uri uri = Uri.parse("file://" + photos.get(position).get("path").toString());
            Fresco.getImagePipeline().evictFromMemoryCache(uri);
            Logger.checkEnabled("PictureScaleFragment", "destroyItem:" + position);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.item_pager_image, container, false);
            SimpleDraweeView imageView = (SimpleDraweeView) itemView.findViewById(R.id.photo_viewpage_image);
            String uri = "file://" + photos.get(position).get("path").toString();
            FrescoImageLoader.loadImageUri(imageView, uri);
            ((ViewPager) container).addView(itemView, 0);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page's object is its view, so a view matches only itself.
            return view == obj;
        }
    }
}
