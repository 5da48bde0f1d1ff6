/*
 * Callbacks that a business object sends to its listener. Each carries the action string, so one
 * listener can tell several loads apart.
 */
package android.liqucn.business;

/**
 * 业务回调。action区分同一监听者收到的不同业务。
 */
public interface BusinessListener {

    void onStartLoad(String action);

    void onLoadFinish(String action);

    void onDataLoaded(String action);

    /**
     * errCode is -1 and errMsg may be null when no result came back.
     */
    void onError(String action, int errCode, String errMsg);

}
