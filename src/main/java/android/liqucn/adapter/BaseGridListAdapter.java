/*
 * Lays a flat item list out as grid rows. The adapter reports one row for each group of mColumnNum
 * items, while getItemCount still gives the real number of items. A click listener is stored for
 * subclasses to read back with getOnItemClickListener.
 */
package android.liqucn.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

public class BaseGridListAdapter<T> extends BaseAdapter<T> {

    private int mColumnNum = 2;
    private OnItemClickListener mOnItemClickListener;

    public BaseGridListAdapter(Context context, List<T> items) {
        super(context, items);
    }

    @Override
    public int getCount() {
        // Rounds up so a partly filled last row still counts: 5 items in 2 columns give 2 full
        // rows plus 1, so 3.
        int totalCount = getItemCount();
        int count = totalCount / mColumnNum;
        if (totalCount % mColumnNum != 0) {
            count++;
        }

        return count;
    }

    /**
     * 设置列数
     *
     * @param num
     */
    public void setColumnNum(int num) {
        // Must be positive, since getCount divides by it.
        mColumnNum = num;
    }

    /**
     * 获取实际的项数
     *
     * @return
     */
    public int getItemCount() {
        return super.getCount();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, Object itemData);
    }

}
