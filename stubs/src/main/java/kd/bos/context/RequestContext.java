/* Stand-in for the host platform: who is calling (user, org, account, trace), per thread. A fresh
 * context is the stand-in's one user and one org, set by Host or a test. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext implements Cloneable {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static RequestContext defaults = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 100000L;
    private String accountId = "standin";
    private String tenantId = "standin";
    private String userName = "administrator";
    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        if (c == null) {
            c = defaults.copy();
            CURRENT.set(c);
        }
        return c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    /** Stand-in: the context every new thread starts from. */
    public static void setDefaults(RequestContext context) {
        defaults = context;
        CURRENT.set(context.copy());
    }

    public RequestContext copy() {
        try {
            RequestContext c = (RequestContext) clone();
            c.traceId = UUID.randomUUID().toString();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTraceId() {
        return traceId;
    }
}
