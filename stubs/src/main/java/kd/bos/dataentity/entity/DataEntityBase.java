/* Stand-in for the host platform: the base of data entities (what every one of them has: its key). */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
