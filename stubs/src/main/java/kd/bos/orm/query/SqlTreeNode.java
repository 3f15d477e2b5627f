/* Stand-in for the host platform: the SQL of an ORM query as a tree, one request per table (the
 * header's at the root, each entry's below its parent). */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class SqlTreeNode {
    private final SqlRequest value;
    private final List<SqlTreeNode> children = new ArrayList<>();

    public SqlTreeNode(SqlRequest value) {
        this.value = value;
    }

    public SqlRequest getValue() {
        return value;
    }

    public List<SqlTreeNode> getChildren() {
        return children;
    }
}
