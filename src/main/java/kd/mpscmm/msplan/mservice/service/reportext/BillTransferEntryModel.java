/*
 * Holds one field-mapping row: destination and source fields, an optional formula with the source
 * fields it reads, a conversion type, an optional custom method, the entry id and two flags. All
 * values are set in the constructor. Only the source rename field can change later, through its
 * setter.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.util.Set;

import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

public class BillTransferEntryModel {
    private String destField;
    private String srcField;
    private String formulaStr;
    private Set<String> formulaSrcFields;
    private String convertType;
    private CustomMethodStruct customMethod;
    private String srcRenameField;
    private Long entryID;
    private boolean isDynamicField;
    private boolean isOrgCtrl;

    public BillTransferEntryModel(String destfield, String srcfield, String formulastr, Set<String> formulasrcFields,
        String convertype, CustomMethodStruct custommethod, Long entryid, boolean isdynamicField, boolean isOrgctrl) {
        this.destField = destfield;
        this.srcField = srcfield;
        this.formulaStr = formulastr;
        this.formulaSrcFields = formulasrcFields;
        this.convertType = convertype;
        this.customMethod = custommethod;
        this.entryID = entryid;
        this.isDynamicField = isdynamicField;
        this.isOrgCtrl = isOrgctrl;

        // Without a custom method, the source field keeps its own name. With one, it is renamed
        // from the entry id: id 1001 gives "F_1001", and a null id gives "F_null". This relies on
        // entryID being assigned above.
        if(custommethod == null)
            this.srcRenameField = srcfield;
        else
            this.srcRenameField = "F_" + String.valueOf(entryID);

    }

    public boolean isDynamicField() {
        return isDynamicField;
    }

    public String getDestField() {
        return destField;
    }

    public String getSrcField() {
        return srcField;
    }

    public Set<String> getFormulaSrcFields() {
        return formulaSrcFields;
    }

    public String getConvertType() {
        return convertType;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public CustomMethodStruct getCustomMethodStruct() {
        return customMethod;
    }

    public Long getEntryId(){
        return  this.entryID;
    }

    public String getSrcRenameField() {
        return srcRenameField;
    }

    public void setSrcRenameField(String renames) {
        this.srcRenameField = renames;
    }

    public boolean isOrgCtrl(){
        return this.isOrgCtrl;
    }
}
