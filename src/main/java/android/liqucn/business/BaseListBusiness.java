/*
 * Keeps a paged list of T. Subclasses fill it by fetching pages in nextPage and refreshPage and
 * passing each ItemList result to sendListLoadedMessage. That result is handled on the main thread
 * in handleMessage. There it is appended to the collected data, or replaces it on a refresh, then
 * the total and end-of-list state are updated and the business listener is told. mCurrentPageNum
 * works as a request tag: results carrying another page number are ignored.
 */
package android.liqucn.business;

import android.liqucn.model.ItemList;
import android.liqucn.util.SafeHandler;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseListBusiness<T> extends BaseBusiness implements
        Handler.Callback {

    private final int MSG_LIST_LOADED = -1;

    public static final String ACTION_GET_LIST = "GET_LIST";

    public static final int PAGE_NEXT = 0;
    public static final int PAGE_REFRESH = 1;

    private boolean mReachEnd;
    private boolean mPageFinish = true;
    protected int mCurrentPageNum;
    protected int mTotalNum;
    private int mPageSize = 20;

    private List<T> mPageDataList = new ArrayList<T>();

    protected SafeHandler mMainThreadHandler;

    public BaseListBusiness() {
        // The handler is built on the main looper with this object passed as its callback.
        mMainThreadHandler = new SafeHandler(Looper.getMainLooper(), this);
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public boolean isReachEnd() {
        // The end is reported only once the current page has finished, so a page that is still
        // loading never reads as the end.
        return mReachEnd && mPageFinish;
    }

    public void setReachEnd(boolean reachEnd) {
        mReachEnd = reachEnd;
    }

    public boolean isPageFinish() {
        return mPageFinish;
    }

    public void setPageFinish(boolean pageFinish) {
        mPageFinish = pageFinish;
    }

    public int getCurrentPageNum() {
        return mCurrentPageNum;
    }

    public int getTotalNum() {
        return mTotalNum;
    }

    protected void addPageData(T data) {
        mPageDataList.add(data);
    }

    protected void addPageData(Collection<T> data) {
        mPageDataList.addAll(data);
    }

    public List<T> getPageDataList() {
        return mPageDataList;
    }

    public abstract void nextPage();

    public abstract void refreshPage();

    @Override
    public boolean handleMessage(Message msg) {
        boolean isProcess = true;
        switch (msg.what) {
        case MSG_LIST_LOADED:
            // Drops results tagged with a page number other than the current one, so a stale reply
            // cannot overwrite newer data.
            if (msg.arg1 == mCurrentPageNum) {
                // Set before the result is inspected, so once the page number matches, the page
                // counts as finished on success, on empty data and on error alike.
                setPageFinish(true);
                @SuppressWarnings("unchecked")
                ItemList<T> result = (ItemList<T>) msg.obj;
                if (result != null && result.items != null) {                    
                    mTotalNum = result.totalNum;
                    if (msg.arg2 == PAGE_REFRESH) {
                        mPageDataList.clear();
                    }
                    addPageData(result.items);
                    
                    if (getBusinessListener() != null) {
                        getBusinessListener().onDataLoaded(ACTION_GET_LIST);
                    }
                    
                    // Example: with totalNum 45 and pages of 20, the list holds 45 items after the
                    // third page, so the end is reached and onLoadFinish fires after onDataLoaded.
                    if (mPageDataList.size() < mTotalNum) {
                        setReachEnd(false);
                    } else {
                        setReachEnd(true);
                        if (getBusinessListener() != null) {
                            getBusinessListener().onLoadFinish(ACTION_GET_LIST);
                        }
                    }
                } else if (result != null && result.errorCode == 0) { //无数据情况也视作是已经加载完成
                    setReachEnd(true);
                    if (getBusinessListener() != null) {
                        getBusinessListener().onDataLoaded(ACTION_GET_LIST);
                        getBusinessListener().onLoadFinish(ACTION_GET_LIST);
                    }
                } else {
                    if (getBusinessListener() != null) {
                        // A null result has no error details, so -1 and a null message are passed.
                        if (result == null) {
                            getBusinessListener().onError(ACTION_GET_LIST, -1, null);
                        } else {
                            getBusinessListener().onError(ACTION_GET_LIST, result.errorCode, result.errorMsg);
                        }

                    }
                }
            }

            break;
        default:
            isProcess = false;
        }

        return isProcess;
    }

    /**
     * pageNum must equal mCurrentPageNum when the message is handled, and pageLoad is PAGE_NEXT or
     * PAGE_REFRESH; only PAGE_REFRESH clears the earlier data.
     */
    protected void sendListLoadedMessage(ItemList<T> itemList, int pageNum, int pageLoad) {
        Message dataMessage = mMainThreadHandler.obtainMessage(MSG_LIST_LOADED);
        dataMessage.obj = itemList;
        dataMessage.arg1 = pageNum;
        dataMessage.arg2 = pageLoad;

        // On the main thread the message is handled at once, so listeners run before this method
        // returns; from other threads it is queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) { // 当前为主线程调用
            handleMessage(dataMessage);
        } else {
            dataMessage.sendToTarget();
        }
    }

}
