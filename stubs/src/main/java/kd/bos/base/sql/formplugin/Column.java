/* Stand-in for the host platform's SQL tool: a column of a query result (name and JDBC type). */
package kd.bos.base.sql.formplugin;

import java.io.Serializable;

public class Column implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private int cType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getcType() {
        return cType;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }
}
