/* Stand-in for the host platform: one item of a value taken by conditions: a condition (filter rows)
 * and the formula whose value applies when it holds. */
package kd.bos.entity.botp;

public class CRValByCondition {
    private CRCondition condition;
    private CRFormula formula;

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
