/*
 * Registered as an operation validator, but validate adds no errors, so every operation passes it.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import kd.bos.entity.validate.AbstractValidator;

public class PriorityTypeUnSubmitValidator extends AbstractValidator{
    private static final String UNSUBMIT = "unsubmit";
    
    @Override
    public void validate() {
    }

}
