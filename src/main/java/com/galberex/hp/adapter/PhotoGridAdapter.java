/*
 * Shows local photos as square grid cells, each backed by a map that holds a "path" to the file
 * and an "isSelect" flag. The fragment's isShareMode, read once in the constructor, turns on
 * selection mode and picks either the share icons or the delete icons. In selection mode each cell
 * shows a flag icon whose pressed or normal image follows isSelect. Taps on the flag go back to
 * PictureFolderFragment.onPhotoClick with the cell's position. The fragment's selectedIndex,
 * isReturning and createCount decide when a cell's icon is passed to bindSelectedImage.
 */
package com.galberex.hp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.fragment.PictureFolderFragment;
import com.galberex.hp.util.ScreenUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Map;

public class PhotoGridAdapter extends BaseAdapter {
    // ======================================================================
    // Inner Class
    private static class PhotoViewHolder
    {
        public SimpleDraweeView photoImage = null;
        public ImageView checkBox = null;
        // 删除按钮父布局
        public RelativeLayout flagLayout = null;
        PhotoViewHolder(View view)
        {
            photoImage = (SimpleDraweeView)view
                    .findViewById(R.id.photoalbum_item_image);
            checkBox = (ImageView)view
                    .findViewById(R.id.photo_deletecheck_iamge_);
            flagLayout = (RelativeLayout) view.findViewById(R.id.rl_image_flag);
        }
    }

    // ======================================================================
    // Field
    private PictureFolderFragment fragment;
    private List<Map<String, Object>> photos;
    /**
     * Set the first time position 0 is bound and not reset in this class, so firstImage keeps the
     * icon of that first cell even after its view is recycled for another position.
     */
    public boolean firstItemBound = false;
    public boolean selectionMode = false;
    public ImageView firstImage = null;

    private int itemWidth = 0;
    private int itemHeight = 0;

    private int normalIconRes = 0;
    private int pressedIconRes = 0;

    // ======================================================================
    // Constructors
    public PhotoGridAdapter( PictureFolderFragment fragment, List<Map<String, Object>> photos) {
        super();
        this.fragment = fragment;
        this.photos = photos;
        // Three columns, less 5 dp each. For example, on a 1080 px screen where dpToPx(5) gives
        // 15, the width is 1080 / 3 - 15 = 345 px. Height equals width, so cells are square.
        itemWidth = ScreenUtil.getScreenWidth() / 3 - ScreenUtil.dpToPx(5.0F);
        itemHeight = itemWidth;
        if (fragment.isShareMode) {
            selectionMode = true;
            normalIconRes = R.drawable.picture_share_normal;
            pressedIconRes = R.drawable.picture_share_press;
        }
        else {
            selectionMode = false;
            normalIconRes = R.drawable.picture_delete_normal;
            pressedIconRes = R.drawable.picture_delete_press;
        }
    }

    // ======================================================================
    // Methods
    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        PhotoViewHolder holder = null;
        if (view == null)
        {
            Context context = O2obApplication.getInstance();
            view = LayoutInflater.from(context).inflate(R.layout.photoalbum_item, null);
            // AbsListView params carry the square size, because inflating with a null parent drops
            // the XML layout params.
            view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            holder = new PhotoViewHolder(view);
            view.setTag(holder);
        }
        else
        {
            holder = (PhotoViewHolder) view.getTag();
        }

        if (position == 0 && !firstItemBound) {
            firstItemBound = true;
            firstImage = holder.checkBox;
        }

        FrescoImageLoader.loadImage(holder.photoImage, "file://" + photos.get(position).get("path").toString(), 150, 150);

        if (selectionMode) {
            holder.flagLayout.setVisibility(View.VISIBLE);

            // isSelect is cast to boolean and unboxed, so it must hold a Boolean.
            if ((boolean)photos.get(position).get("isSelect")) {
                holder.checkBox.setImageResource(pressedIconRes);
            }
            else {
                holder.checkBox.setImageResource(normalIconRes);
            }
        }
        else {
            holder.flagLayout.setVisibility(View.GONE);
        }

        // Set on every bind, so a recycled cell reports the position it shows now.
        holder.flagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.onPhotoClick((ImageView)view.findViewById(R.id.photo_deletecheck_iamge_), position);
            }
        });

        // The selected cell, when it is not the first, hands its icon to the fragment on every
        // bind.
        if (fragment.selectedIndex == position && position != 0) {
            fragment.bindSelectedImage(holder.checkBox);
        }
        else {
            // the selected item is bound again only after the fragment has been created more than once
            if (!fragment.isReturning && fragment.createCount > 1 && fragment.selectedIndex == position) {
                fragment.bindSelectedImage(holder.checkBox);
            }
            else if (fragment.isReturning && fragment.createCount > 1 && fragment.selectedIndex == position) {
                // When returning, binding the selected cell only clears isReturning, so the next
                // bind of that cell passes its icon again. With createCount 1, a selected cell at
                // position 0 is never passed here.
                fragment.isReturning = false;
            }
        }

        return view;
    }
}
