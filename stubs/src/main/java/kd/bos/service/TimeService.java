/* Stand-in for the host platform: what a filter builder asks about the current time. */
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
