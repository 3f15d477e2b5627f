/* Stand-in for the host platform: a reference to base data (UserProp). */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
