/*
 * Binds the StyleModel entries of the list given to the constructor, kept as the public mList, to
 * recycled grid cells. Each getView looks up the name TextView again, sets the style name and
 * picks one of two backgrounds by the ishot value.
 */
package com.mirevo.application.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirevo.application.R;
import com.mirevo.application.model.StyleModel;

import java.util.List;

/**
 * Grid of a category's styles, each showing its name; hot styles (ishot 1) get the hot background.
 */
public class StyleAdapter extends BaseAdapter {
    public Context mContext;
    public List<StyleModel> mList;

    public StyleAdapter(Context context, List<StyleModel> dataList) {
        mContext = context;
        this.mList = dataList;
    }

    public int getCount() {
        // mList is read directly, so changes to it show after notifyDataSetChanged.
        return mList.size();
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView title;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.layout_item_style, parent, false);
        }
        title = (TextView) convertView.findViewById(R.id.tv_style_name);
        StyleModel model = mList.get(position);
        title.setText(model.getStyleName());
        // Only ishot 1 is hot, and 0 or any other value gets fg_nohot. Setting a background in
        // both cases clears the one a recycled cell had.
        title.setBackgroundResource(model.getIshot() == 1 ? R.drawable.fg_hot
                : R.drawable.fg_nohot);
        return convertView;
    }

}
