/* Stand-in for the host platform: what OrgUnitServiceHelper.getOrgRelation looks up: the
 * organisations related to an org in a view (toViewType, e.g. "02" purchase), in a direction
 * ("toorg": the orgs it delegates to; "fromorg": those delegating to it). */
package kd.bos.org.model;

public class OrgRelationParam {
    private long orgId;
    private String toViewType;
    private String directViewType;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
