/*
 * Turns the Avg expression function into SQL for a single number or interval argument. getResult
 * checks the argument and gives the result type. getSQL reuses that check, then places AVG over
 * the argument's column inside a scalar subquery whose remainder the context builds. getValue
 * validates and then always throws.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionAvg extends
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
                    "Function 'Avg' called with " +
                            parameters + " parameters");
        }

        String type = arrayParameter[0].getType();
        // The result keeps the argument's type, so the average of an interval is an interval.
        // Every other type is rejected.
        if ("number".equals(type) ||
                "interval".equals(type))
        {
            return new IMExpression(type);
        }
        else
        {
            throw new IMException(
                    "Function 'Avg' called with illegal type: " +
                            type);
        }
    }

    public IMExpression getSQL(
            IMExpressionContext exprContext,
            IMExpression[] arrayParameter) throws IMException
    {
        int parameters = arrayParameter.length;
        if (parameters != 1)
        {
            throw new IMException(
                    "Function 'Avg' called with " +
                            parameters + " parameters");
        }
        // Called for its checks and result type. The context receives the argument's formula, not
        // its SQL, when it builds the tail.
        IMExpression result = getResult(exprContext, arrayParameter);
        String colid = arrayParameter[0].getFormula();

        String column = arrayParameter[0].getSQL();
        String innerClosedTail = exprContext.getAggregateInnerSelectTail(colid,"");

        // IFNULL turns the NULL that AVG returns over no rows into 0, e.g. " IFNULL (  ( SELECT
        // AVG( c ) tail ), 0 ) ".
        String sql = " IFNULL ("
                + "  ( SELECT AVG( "
                + column + " ) " + innerClosedTail + " )" + ", 0 ) ";

        return new IMExpression(result.getType(),
                sql);
    }

    public IMExpression getValue(
            IMExpressionContext exprContext,
            IMExpression[] arrayParameter) throws IMException
    {
        // Argument errors are reported before the not-implemented error.
        getResult(exprContext, arrayParameter);
        throw new IMException("Function 'getValue' is not implemented in 'avg'");
    }
}
