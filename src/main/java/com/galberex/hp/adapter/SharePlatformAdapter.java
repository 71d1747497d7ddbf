/*
 * Lists share targets from three parallel arrays. Each row shows the drawable named in iconNames
 * and the text from descriptions, while getItem returns the label. The row count comes from
 * labels, so iconNames and descriptions must be at least as long. Icons are looked up by name in
 * the app's own package each time a row is bound.
 */
package com.galberex.hp.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;

public class SharePlatformAdapter extends BaseAdapter
{
    // ======================================================================
    // Inner Class
    private final class PlatformViewHolder
    {
        public ImageView iconView = null;
        public TextView labelView = null;

        public PlatformViewHolder(View view)
        {
            iconView = (ImageView)view.findViewById(R.id.mImageView);
            labelView = (TextView)view.findViewById(R.id.mTextView);
        }
    }

    // ======================================================================
    // Field
    private Context context = null;
    private LayoutInflater inflater = null;

    private String[] labels;
    private String[] iconNames;
    private String[] descriptions;

    // ======================================================================
    // Constructors
    public SharePlatformAdapter(Context context, String[] labels, String[] iconNames, String[] descriptions)
    {
        this.context = context;
        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.labels = labels;
        this.iconNames = iconNames;
        this.descriptions = descriptions;
    }

    // ======================================================================
    // Methods
    private int getIconResId(String drawableIconName)
    {
        // getIdentifier returns 0 when no drawable has that name, and setImageResource(0) leaves
        // the row with no image.
        ApplicationInfo appInfo = context.getApplicationInfo();
        return context.getResources().getIdentifier(drawableIconName, "drawable", appInfo.packageName);
    }

    @Override
    public int getCount()
    {
        return labels.length;
    }

    @Override
    public Object getItem(int position)
    {
        // The label is returned to callers but not shown; the visible text is the description at
        // the same index.
        return labels[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        PlatformViewHolder holder = null;
        if (view == null)
        {
            // Null parent, so the item's XML layout params are not applied and the list supplies
            // its defaults.
            view = inflater.inflate(R.layout.layout_share_platform_item, null);
            holder = new PlatformViewHolder(view);
            view.setTag(holder);
        }
        else
        {
            holder = (PlatformViewHolder)view.getTag();
        }

        holder.iconView.setImageResource(getIconResId(iconNames[position]));
        holder.labelView.setText(descriptions[position]);

        return view;
    }
}
