/*
 * Builds a WHERE clause and its bind arguments for a query. Each appended clause is wrapped and
 * joined to the earlier ones with AND, and its parameters are added in the same order. This keeps
 * the ? marks and the arguments lined up.
 */
package android.liqucn.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 组装查询条件：每个条件以AND相连，参数按条件的顺序排列。
 */
public class SqlSelection {

    private StringBuilder mWhereClause = new StringBuilder();
    private List<String> mParameters = new ArrayList<String>();

    /**
     * The clause is put in brackets, so one holding OR stays whole, e.g. "(a=?) AND (b=? OR c=?)".
     */
    public void appendAndClause(String newClause, String[] parameters) {
        // The first clause gets no leading AND. A builder with nothing appended gives an empty
        // selection and no parameters.
        if (mWhereClause.length() != 0) {
            mWhereClause.append(" AND ");
        }
        mWhereClause.append("(").append(newClause).append(")");
        // A clause with no ? marks may pass null parameters.
        if (parameters != null) {
            mParameters.addAll(Arrays.asList(parameters));
        }
    }

    public String getSelection() {
        return mWhereClause.toString();
    }

    public String[] getParameters() {
        return mParameters.toArray(new String[mParameters.size()]);
    }

}
