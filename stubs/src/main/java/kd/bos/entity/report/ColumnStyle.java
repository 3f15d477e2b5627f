/* Stand-in for the host platform: the display style of a report column (its text alignment). */
package kd.bos.entity.report;

import java.io.Serializable;

public class ColumnStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
