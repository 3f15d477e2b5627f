/* Stand-in for the host platform: a reference to base data (OrgProp). */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
