/*
 * Feeds a grid with ClassModel rows. getView inflates layout_item_class only when no cell is
 * recycled, keeps its text and image views in a ViewHolder tag, and fills them with the class name
 * and an icon looked up by class ID in map. The list passed in is held by reference, not copied,
 * so the caller's later changes show after notifyDataSetChanged.
 */
package com.mirevo.application.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.model.ClassModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of categories, each showing its name and an icon chosen by class ID.
 */
public class ClassAdapter extends BaseAdapter {
    public Context mContext;
    public List<ClassModel> mList;
    private Integer[] mThumbIds = { R.drawable.ico_nv,
            R.drawable.ico_nz, R.drawable.ico_tz, R.drawable.ico_ny,
            R.drawable.ico_xz, R.drawable.ico_xb, R.drawable.ico_sp,
            R.drawable.ico_rz };
    /**
     * Maps class IDs to drawables. It is filled once in the constructor and only read in getView.
     */
    private Map<Integer, Integer> map = new HashMap<Integer, Integer>();

    public ClassAdapter(Context context, List<ClassModel> dataList) {
        mContext = context;
        this.mList = dataList;

        // Maps class IDs to icons. -1 is a key as well. An ID missing here shows no icon.
        map.put(1, R.drawable.ico_nv);
        map.put(35, R.drawable.ico_nz);
        map.put(62, R.drawable.ico_tz);
        map.put(79, R.drawable.ico_ny);
        map.put(101, R.drawable.ico_xz);
        map.put(127, R.drawable.ico_xb);
        map.put(133, R.drawable.ico_sp);
        map.put(-1, R.drawable.ico_rz);

    }

    public int getCount() {
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reusing convertView spares inflating a new cell for each row. Its tag holds the
        // ViewHolder that was set when the cell was inflated.
        View view = convertView;
        ViewHolder viewHolder = null;

        // With an empty list, convertView is returned unchanged.
        if (mList.size() > 0) {
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.layout_item_class, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.ItemText);
                viewHolder.image = (ImageView) view
                        .findViewById(R.id.ItemImage);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            ClassModel model = mList.get(position);

            viewHolder.title.setText(model.getClassName());
            // E.g. class ID 35 shows ico_nz. An ID such as 2 has no entry, so icon is null, and
            // resource 0 clears the image instead of leaving a recycled cell's icon in place.
            Integer icon = map.get(model.getClassID());
            viewHolder.image.setImageResource(icon == null ? 0 : icon);
        }
        return view;
    }

    /**
     * Holds one cell's views, so getView does not call findViewById again on a recycled cell.
     */
    public class ViewHolder {
        TextView title;
        ImageView image;

    }

}
