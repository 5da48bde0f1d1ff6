package android.liqucn.business;

/**
 * Base for business objects, holding the one listener that subclasses notify of results.
 */
public abstract class BaseBusiness {

    private BusinessListener mListener;

    public void setBusinessListener(BusinessListener listener) {
        mListener = listener;
    }

    public BusinessListener getBusinessListener() {
        return mListener;
    }
}
