/*
 * Binds App items to AppItemView rows. Every row gets one shared default icon and an icon-load
 * listener, so the owner can refresh the list when remote icons arrive.
 */
package com.ralreria.android.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.liqucn.adapter.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lorrovan.mobi.R;
import com.ralreria.android.cache.ImageCache;
import com.ralreria.android.model.App;
import com.ralreria.android.model.IItem;
import com.ralreria.android.ui.view.item.AppItemView;

import java.util.List;

public class AppListAdapter extends BaseAdapter<IItem> {
    private ImageCache.OnIconLoadCompleteListener mIconListener;
    private Drawable mDefaultDrawable;

    public AppListAdapter(Context context, List<IItem> items, ImageCache.OnIconLoadCompleteListener iconListener) {
        super(context, items);
        mIconListener = iconListener;
        // Loaded once here and handed to every row's setData, rather than being fetched per row.
        mDefaultDrawable = context.getResources().getDrawable(R.drawable.ic_icon_default);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppItemView view;
        // Reuses the row the list hands back; the cast holds because this adapter only ever
        // creates AppItemView rows.
        if (convertView == null) {
            view = new AppItemView(getContext());
        }
        else {
            view = (AppItemView) convertView;
        }
        // Items are typed as IItem, so this cast throws if the list holds an item that is not an
        // App.
        final App app = (App) getItem(position);
        view.setData(app, mDefaultDrawable, mIconListener);
        return view;
    }
}
