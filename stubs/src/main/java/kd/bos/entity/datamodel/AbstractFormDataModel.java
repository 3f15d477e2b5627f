/* Stand-in for the host platform: the base of form data models (the stand-in's FormModel). */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
