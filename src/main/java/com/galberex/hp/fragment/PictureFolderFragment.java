/*
 * Shows the PNG pictures in the album directory as a grid and lets the user either pick one
 * picture to share or select several to delete, and opens a tapped picture full-screen in
 * PictureScaleFragment. The activity intent's "extra" value chooses the mode when the view is
 * created: "share" starts straight in single-selection mode, anything else starts in plain
 * browsing, and the right title button then switches to multi-selection and later confirms
 * deletion. Selection state is kept twice and both copies must change together: the "isSelect"
 * flag on each photoList map, plus selectedPaths for deleting or selectedIndex, selectedImageView
 * and selectedPath for sharing. Tapping a grid item either toggles selection or opens the picture,
 * depending on which item-click listener is installed at that moment.
 */
package com.galberex.hp.fragment;

import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.adapter.PhotoGridAdapter;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;
import com.galberex.hp.view.SharePopWindowManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PictureFolderFragment extends BaseFragment implements OnClickListener {

    private View rootView;
    private TextView titleNameText;
    private ImageView titleRightImage;
    private TextView titleRightText;
    private GridView gridView;
    private ContentResolver contentResolver;
    private PhotoGridAdapter adapter;
    /**
     * Each entry maps "path" to an absolute file path and "isSelect" to a Boolean. The adapter and
     * the opened PictureScaleFragment get this same list instance, so after deletion it is
     * refilled in place rather than replaced.
     */
    private List<Map<String, Object>> photoList = new ArrayList<>();
    /**
     * Delete-mode selection, keyed by grid position written as a string and mapped to the file
     * path. Deselecting removes the key, so the map holds only the positions currently selected.
     */
    private Map<String, String> selectedPaths = new HashMap<>();
    /**
     * Becomes true from the second onCreateView call onward.
     */
    public boolean isReturning = false;
    public boolean isShareMode = false;
    private boolean isSelectMode = false;
    public int createCount = 0;
    /**
     * Check-mark icons for an unselected and a selected item; each mode's init method sets them.
     */
    private int normalIconRes = 0;
    private int pressedIconRes = 0;
    /**
     * Position of the last tapped item in share mode, or -1 before any tap. It stays set even
     * after that item is deselected.
     */
    public int selectedIndex = -1;
    /**
     * Check icon of the previously selected item in share mode, so it can be reset when another
     * item is chosen.
     */
    private ImageView selectedImageView = null;
    private String selectedPath = null;
    private boolean imageViewBound = false;

    @Override
    public void onClick(View v) {
        // In delete mode the right image button does two things: the first click enters selection
        // and swaps in the save icon, and the next click deletes. The share text and close-share
        // icon both toggle the share popup.
        switch (v.getId()) {
            case R.id.common_title_button_left:
                getActivity().onBackPressed();
                break;
            case R.id.common_title_button_right:
                if (!isSelectMode) {
                    enableSelectMode();
                    titleRightImage.setImageResource(R.drawable.save_pet_info);
                } else {
                    deleteSelected();
                }
                break;
            case R.id.common_title_text_right:
            case R.id.img_close_share:
                shareSelected();
                break;
        }
    }

    /**
     * Toggles the share popup: a popup that is already open is dismissed, otherwise one is shown
     * anchored to the title with selectedPath. selectedPath is null when nothing is picked, and
     * then only a toast appears.
     */
    private void shareSelected() {
        if (selectedPath != null) {
            SharePopWindowManager manager = SharePopWindowManager.getInstance();
            if (manager.isShowing()) {
                manager.dismiss();
            } else {
                manager.show(getActivity(), titleNameText, selectedPath);
            }
        } else {
            ToastUtil.showToastInMain(getActivity().getString(R.string.message_share_photo_none_select));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentResolver = getActivity().getContentResolver();
        // The list is loaded here rather than in onCreateView, so a re-created view reuses the
        // same list and its selection flags.
        photoList = loadPngFiles(contentResolver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createCount++;
        if (createCount > 1) {
            isReturning = true;
        }
        // Reset so that bindSelectedImage accepts an image view from the newly inflated grid.
        imageViewBound = false;
        rootView = inflater.inflate(R.layout.fragment_list_imgs, container, false);
        titleNameText = (TextView) rootView.findViewById(R.id.common_title_name);
        titleNameText.setText(R.string.picture);
        gridView = (GridView) rootView.findViewById(R.id.photo_gridview);
        rootView.findViewById(R.id.common_title_button_left).setOnClickListener(this);
        String extra = getActivity().getIntent().getStringExtra("extra");
        if ("share".equals(extra)) {
            initShareMode();
        } else {
            initDeleteMode();
        }
        setupAdapter();
        // Set to 0 here; PictureScaleFragment sets the same counter to 1 when its view is created.
        O2obApplication.getInstance().counter = 0;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.checkEnabled("PictureFolderFragment", "onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing closes any dialog and share popup and drops Fresco's in-memory images.
        DialogManager.dismissDialog();
        SharePopWindowManager.getInstance().dismiss();
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.checkEnabled("PictureFolderFragment", "onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Browsing with multi-select available later; titleRightText is never looked up in this mode.
     */
    private void initDeleteMode() {
        isSelectMode = false;
        isShareMode = false;
        normalIconRes = R.drawable.picture_delete_normal;
        pressedIconRes = R.drawable.picture_delete_press;
        titleRightImage = (ImageView) rootView.findViewById(R.id.common_title_button_right);
        titleRightImage.setVisibility(View.VISIBLE);
        titleRightImage.setImageResource(R.drawable.equipment_delete_device_normal);
        titleRightImage.setOnClickListener(this);
    }

    /**
     * Share mode is in selection from the start and keeps the open-picture listener on the grid,
     * so choosing the one picture to share goes through onPhotoClick instead.
     */
    private void initShareMode() {
        isShareMode = true;
        isSelectMode = true;
        normalIconRes = R.drawable.picture_share_normal;
        pressedIconRes = R.drawable.picture_share_press;
        titleRightText = (TextView) rootView.findViewById(R.id.common_title_text_right);
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(R.string.share);
        titleRightText.setOnClickListener(this);
        setupOpenListener();
    }

    /**
     * Installs a toggling item-click listener in place of the open-picture one. For example,
     * tapping position 3 once stores "3" with its path and shows the pressed icon, and tapping it
     * again removes "3" and restores the normal icon.
     */
    private void enableSelectMode() {
        isSelectMode = true;
        adapter.selectionMode = true;
        adapter.notifyDataSetChanged();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isSelectMode) {
                    Map<String, Object> item = photoList.get(position);
                    ImageView checkIcon = (ImageView) view.findViewById(R.id.photo_deletecheck_iamge_);
                    if ((Boolean) item.get("isSelect")) {
                        checkIcon.setImageResource(normalIconRes);
                        selectedPaths.remove(String.valueOf(position));
                        item.put("isSelect", false);
                    } else {
                        checkIcon.setImageResource(pressedIconRes);
                        String path = item.get("path").toString();
                        selectedPaths.put(String.valueOf(position), path);
                        item.put("isSelect", true);
                    }
                }
            }
        });
    }

    /**
     * Asks for confirmation before deleting. On confirm, each selected file is deleted together
     * with a file of the same name in the camera photo directory, and the list is reloaded from
     * disk. On cancel, every flag is cleared. In both cases the fragment then returns to browsing.
     */
    private void deleteSelected() {
        if (hasSelection()) {
            Map<String, String> dialogContent = new HashMap<>();
            dialogContent.put("title", getResources().getString(R.string.message_dialog_system_alert));
            dialogContent.put("content", getResources().getString(R.string.message_dialog_pictruedelete_checkfacility));
            DialogManager.showConfirmDialog(getActivity(), dialogContent, true, new TimeoutCallback() {
                @Override
                public void onComplete(boolean result) {
                    if (result) {
                        Iterator<String> iterator = selectedPaths.keySet().iterator();
                        while (iterator.hasNext()) {
                            String path = selectedPaths.get(iterator.next());
                            File file = new File(path);
                            // The same picture may also be stored under the camera photo directory
                            String cameraPath = FileManager.getHoisonPhotoDir() + "/" + file.getName();
                            if (file.exists()) {
                                file.delete();
                            }
                            File camFile = new File(cameraPath);
                            if (camFile.exists()) {
                                camFile.delete();
                            }
                        }
                        // Cleared and refilled instead of reassigned, because the adapter and any
                        // opened pager hold this exact list object.
                        photoList.clear();
                        List<Map<String, Object>> reloaded = loadPngFiles(contentResolver);
                        for (int i = 0; i < reloaded.size(); i++) {
                            photoList.add(reloaded.get(i));
                        }
                    } else {
                        for (Map<String, Object> item : photoList) {
                            item.put("isSelect", false);
                        }
                    }
                    // Both outcomes end selection: the delete icon comes back, the selection map
                    // empties, the adapter leaves selection mode and taps open pictures again.
                    titleRightImage.setImageResource(R.drawable.equipment_delete_device_normal);
                    selectedPaths.clear();
                    isSelectMode = false;
                    adapter.selectionMode = false;
                    adapter.notifyDataSetChanged();
                    setupOpenListener();
                }
            });
        } else {
            handleNoSelection();
        }
    }

    /**
     * True as soon as selectedPaths has at least one key.
     */
    private boolean hasSelection() {
        return selectedPaths.keySet().iterator().hasNext();
    }

    /**
     * Reached when delete is confirmed with nothing selected: shows a toast and returns to
     * browsing without asking anything.
     */
    private void handleNoSelection() {
        ToastUtil.showToastInMain(getString(R.string.dialog_msg_none_select_picture));
        titleRightImage.setImageResource(R.drawable.equipment_delete_device_normal);
        isSelectMode = false;
        adapter.selectionMode = false;
        adapter.notifyDataSetChanged();
        setupOpenListener();
    }

    /**
     * The opened picture receives its position, "share" only in share mode, and the whole list as
     * a Serializable. This fragment is hidden rather than replaced, so the grid keeps its state,
     * and the back-stack entry lets back undo both steps. commitAllowingStateLoss lets the commit
     * go ahead even after the activity state has been saved.
     */
    private void setupOpenListener() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = (String) photoList.get(position).get("path");
                Fragment fragment = new PictureScaleFragment();
                Bundle args = new Bundle();
                args.putInt("index", position);
                args.putString("action", isShareMode ? "share" : "");
                args.putSerializable("data", (Serializable) photoList);
                fragment.setArguments(args);
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
                transaction.hide(PictureFolderFragment.this).add(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    private void setupAdapter() {
        if (photoList != null) {
            adapter = new PhotoGridAdapter(this, photoList);
            gridView.setAdapter(adapter);
            // Scrolls to the last item; with 10 pictures the target is position 9, and with none
            // it is -1.
            gridView.smoothScrollToPosition(adapter.getCount() - 1);
        } else {
            gridView.setAdapter(null);
        }
        setupOpenListener();
    }

    /**
     * Lists the album directory, where a null result (such as a missing directory) becomes an
     * empty list, and sorts it newest first. A file is kept when the text after its first dot
     * equals "png" in any case. For example, "a.PNG" is kept, while "a.b.png" gives the extension
     * "b.png" and is skipped, and a name with no dot is compared as a whole.
     */
    public static List<Map<String, Object>> loadPngFiles(ContentResolver cr) {
        List<String> picNames = new ArrayList<>();
        List<Map<String, Object>> result = new ArrayList<>();
        File[] listed = new File(FileManager.getAlbumPicDir()).listFiles();
        List<File> files = listed != null ? Arrays.asList(listed) : new ArrayList<File>();
        // Newest files first
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long t1 = f1.lastModified();
                long t2 = f2.lastModified();
                // Descending by modification time: t1=200 and t2=100 return -1, so f1 comes first,
                // and equal times return 0.
                return t1 > t2 ? -1 : (t1 < t2 ? 1 : 0);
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
            picNames.add(name);
        }
        return result;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Keeps only the first image view passed in after each view creation; later calls are ignored
     * until onCreateView resets the flag.
     */
    public void bindSelectedImage(ImageView iv) {
        if (!imageViewBound) {
            selectedImageView = iv;
            imageViewBound = true;
        }
    }

    /**
     * Share mode allows a single selection, while delete mode toggles any number of items. Outside
     * selection mode the call does nothing.
     */
    public void onPhotoClick(ImageView iv, int position) {
        if (isSelectMode && isShareMode) {
            // Share mode allows a single selection: clear the previous one
            if (selectedIndex != -1 && selectedIndex != position) {
                photoList.get(selectedIndex).put("isSelect", false);
                selectedImageView.setImageResource(normalIconRes);
            }
            // Position 0 uses the adapter's firstImage instead of the view passed in.
            if (position == 0) {
                selectedImageView = adapter.firstImage;
            } else {
                selectedImageView = iv;
            }
            Map<String, Object> item = photoList.get(position);
            // Tapping the item that is already selected deselects it and clears selectedPath, so
            // sharing then only shows the none-selected toast.
            if ((Boolean) item.get("isSelect")) {
                iv.setImageResource(normalIconRes);
                item.put("isSelect", false);
                selectedPath = null;
            } else {
                if (selectedImageView != null) {
                    selectedImageView.setImageResource(normalIconRes);
                }
                iv.setImageResource(pressedIconRes);
                item.put("isSelect", true);
                selectedPath = item.get("path").toString();
            }
            // Trace: tap 2 and then tap 5. Item 2's flag is cleared and its icon reset, item 5 is
            // marked with its path stored in selectedPath, and selectedIndex becomes 5.
            selectedIndex = position;
            adapter.notifyDataSetChanged();
        } else if (isSelectMode && !isShareMode) {
            Map<String, Object> item = photoList.get(position);
            if ((Boolean) item.get("isSelect")) {
                iv.setImageResource(normalIconRes);
                selectedPaths.remove(String.valueOf(position));
                item.put("isSelect", false);
            } else {
                iv.setImageResource(pressedIconRes);
                selectedPaths.put(String.valueOf(position), item.get("path").toString());
                item.put("isSelect", true);
            }
        }
    }
}
