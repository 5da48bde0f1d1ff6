/*
 * Holds one page of results from the server, together with the error fields of its answer.
 */
package android.liqucn.model;

import java.util.List;

/**
 * 一页列表数据。totalNum是服务器端的总条数，不是本页的条数。
 */
public class ItemList<T> {

    public List<T> items;

    public int totalNum;

    public int errorCode;

    public String errorMsg;

}
