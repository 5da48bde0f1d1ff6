/*
 * Shows ReportApp entries as rows with an icon, a name and a report label. The label's text and
 * background depend on whether the app has already been reported. Each row keeps a ViewHolder in
 * its tag, so the three findViewById lookups run only when a row is first inflated.
 */
package com.ralreria.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrovan.mobi.R;
import com.ralreria.android.model.ReportApp;

import java.util.ArrayList;

public class ReportApplistAdapter extends BaseAdapter {

    /**
     * Scratch fields shared across getView calls; after any call they hold only the most recently
     * bound item and holder.
     */
    private ReportApp app;
    private ReportApplistAdapter.ViewHolder holder;
    private ArrayList<ReportApp> datas;
    private Context context;

    public ReportApplistAdapter(Context context, ArrayList<ReportApp> datas) {
        super();
        this.datas = datas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each ReportApp's own id, not from its position in the list.
        return datas.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ReportApplistAdapter.ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.report_list_item,
                    null);
            holder.icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.appname = (TextView) convertView.findViewById(R.id.txt_appname);
            holder.reportapp = (TextView) convertView.findViewById(R.id.report_app);
            convertView.setTag(holder);
        }
        else {
            // A recycled row already carries the holder that was set as its tag when it was
            // inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        app = datas.get(position);
        // Both branches set the text and the background, because a recycled row may still show the
        // other state.
        if (datas.get(position).isReport()) {
            holder.reportapp.setText("已举报");
            holder.reportapp.setBackgroundResource(R.drawable.btn_gray_pressed);
        }
        else {
            holder.reportapp.setText("举报");
            holder.reportapp.setBackgroundResource(R.drawable.btn_green_normall);
        }
        holder.icon.setImageDrawable(app.getApp_icon());
        holder.appname.setText(app.getApp_name());
        return convertView;
    }

    public class ViewHolder {
        ImageView icon;
        TextView appname;
        TextView reportapp;
    }

}
