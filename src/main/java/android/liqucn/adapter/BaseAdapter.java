/*
 * Wraps a list as an ArrayAdapter source whose size comes from that same list, and gives
 * subclasses a LayoutInflater that is built on first use for creating item views.
 */
package android.liqucn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

public class BaseAdapter<T> extends ArrayAdapter<T> {

    private LayoutInflater mLayoutInflater;
    private List<T> mItems;

    public BaseAdapter(Context context, List<T> items) {
        // Resource id 0 gives ArrayAdapter no layout, so subclasses must build their own item
        // views.
        super(context, 0, items);
        setNotifyOnChange(false); //ArrayAdapter默认在数据源改变时就会调用notifyDatasetChanged，改为false调用
        mItems = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        return mItems == null ? 0 : mItems.size();
    }

    public List<T> getItems() {
        return mItems;
    }

    public LayoutInflater getLayoutInflater() {
        synchronized (this) {
            if (mLayoutInflater == null) {
                mLayoutInflater = LayoutInflater.from(getContext());
            }
        }

        return mLayoutInflater;
    }

}
