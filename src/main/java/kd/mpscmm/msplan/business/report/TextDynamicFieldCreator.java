/*
 * Creator for text filter fields: it supplies a TextProp, and the base class, typed to the text
 * field, property and edit classes, builds the rest from the DynamicFieldBo.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;

public class TextDynamicFieldCreator extends AbstractDynamicFieldCreator<TextField, TextProp, TextEdit> {

    public TextDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
        super(dynamicFieldBo);
    }

    @Override
    protected DynamicProperty newDynamicProperty() {
        return new TextProp();
    }

}
