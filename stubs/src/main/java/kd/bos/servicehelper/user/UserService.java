/* Stand-in for the host platform: what a filter builder asks about the current user. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {
    public long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
