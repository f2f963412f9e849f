// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.botp;

/**
 * A conversion rule's condition, kept as JSON: its expression over field keys, and the same as a
 * person reads it.
 */
public class CRCondition {

    private String expression;

    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
