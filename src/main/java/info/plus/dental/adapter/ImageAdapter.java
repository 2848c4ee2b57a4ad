/*
 * Backs an AdapterView with exactly six CustomRatioPhotoDownLoadView thumbnails. No data is bound
 * to them, so each position gets either a new view built from the stored context or the recycled
 * view passed in.
 */
package info.plus.dental.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import info.plus.dental.control.CustomRatioPhotoDownLoadView;

/**
 * 홈화면의 Thumbnails Adapter
 */
public class ImageAdapter extends BaseAdapter {

    /**
     * Parameter
     */
    private Context context;

    public ImageAdapter(Context p_context) {
        context = p_context;
    }

    @Override
    public int getCount() {
        // Fixed at six and not tied to any data.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int p_position, View p_convertView, ViewGroup p_parent) {
        CustomRatioPhotoDownLoadView tmp_view;

        if(p_convertView == null) {
            tmp_view = new CustomRatioPhotoDownLoadView(context);
        } else {
            // A recycled view is returned unchanged. The cast assumes the AdapterView only hands
            // back views that this adapter created.
            tmp_view = (CustomRatioPhotoDownLoadView)p_convertView;
        }

        return tmp_view;
    }
}
