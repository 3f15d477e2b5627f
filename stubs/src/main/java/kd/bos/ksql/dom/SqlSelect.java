/* Stand-in for the host platform's KSQL syntax tree: a select statement (its select list). */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

public class SqlSelect {
    @SuppressWarnings("rawtypes")
    public List selectList = new ArrayList<SqlSelectItem>();
}
