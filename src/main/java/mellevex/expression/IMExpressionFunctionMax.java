/*
 * Turns the Max expression function into SQL for one non-boolean argument. getResult validates the
 * argument and keeps its type as the result type. getSQL wraps MAX of the argument's column in a
 * subquery built by the context and puts a fallback chosen by type in place of NULL. getValue
 * throws after validation.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionMax extends
        IMExpressionFunction
{

    public IMExpression getResult(
            IMExpressionContext exprContext,
            IMExpression[] arrayParameter) throws IMException
    {

        int parameters = arrayParameter.length;
        if (parameters != 1)
        {
            throw new IMException(
                    "Function 'Max' called with " +
                            parameters + " parameters");
        }
        // Boolean is the only type rejected. Number, datetime, string and any other type pass
        // through as the result type.
        if ("boolean".equals(arrayParameter[0].getType()))
        {
            throw new IMException(
                    "Function 'Max' called with illegal type: " +
                            arrayParameter[0].getType());
        }
        return new IMExpression(arrayParameter[0].getType());
    }

    public IMExpression getSQL(
            IMExpressionContext exprContext,
            IMExpression[] arrayParameter) throws IMException
    {
        int parameters = arrayParameter.length;
        if (parameters != 1)
        {
            throw new IMException(
                    "Function 'Max' called with " +
                            parameters + " parameters");
        }
        IMExpression result = getResult(exprContext, arrayParameter);
        String colid = arrayParameter[0].getFormula();
        String column = arrayParameter[0].getSQL();
        // The IFNULL fallback depends on the result type: the zero datetime for datetime, '-' for
        // string, and 0 for every other type. A number column with no rows thus yields 0.
        String zero = "0";
        if ("datetime".equals(result.getType()))
        {
            zero = "'0000-00-00 00:00:00'";
        }
        if ("string".equals(result.getType()))
        {
            zero = "'-'";
        }
        // An empty suffix is passed here, where CountIf passes its "=" comparison.
        String innerClosedTail = exprContext.getAggregateInnerSelectTail(colid, "");
        String sql = " IFNULL ( ( SELECT MAX( " + column + " ) " + innerClosedTail + " ) ," + zero + " ) ";

        return new IMExpression(result.getType(), sql);
    }

    public IMExpression getValue(
            IMExpressionContext exprContext,
            IMExpression[] arrayParameter) throws IMException
    {
        getResult(exprContext, arrayParameter);
        // Validation runs first, so a wrong argument count reports that error rather than this
        // one.
        throw new IMException("Function 'getValue' is not implemented in 'max'");
    }
}
