/*
 * Turns the Sum expression function into SQL for one number or interval argument. getResult
 * enforces the count and type and returns the argument's type. getSQL reuses those checks, puts
 * SUM over the argument's column in a subquery completed by the context's aggregate tail, and maps
 * NULL to 0. getValue throws once validation passes.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionSum extends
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
                    "Function 'Sum' called with " +
                            parameters + " parameters");
        }

        String type = arrayParameter[0].getType();
        // Summing keeps the argument's type, so intervals add up to an interval. Strings,
        // datetimes, booleans and any other type are rejected.
        if ("number".equals(type) ||
                "interval".equals(type))
        {
            return new IMExpression(type);
        }
        else
        {
            throw new IMException(
                    "Function 'Sum' called with illegal type: " +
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
                    "Function 'Sum' called with " +
                            parameters + " parameters");
        }
        IMExpression result = getResult(exprContext, arrayParameter);

        String colid = arrayParameter[0].getFormula();
        String column = arrayParameter[0].getSQL();

        String innerClosedTail = exprContext.getAggregateInnerSelectTail(colid,"");
        // IFNULL turns the NULL of SUM over zero rows into 0, e.g. " IFNULL ( ( SELECT SUM( c )
        // tail ) ,0 ) ".
        String sql = " IFNULL ( ( SELECT SUM( " + column + " ) " + innerClosedTail + " ) ,0 ) ";

        return new IMExpression(result.getType(), sql);
    }

    public IMExpression getValue(
            IMExpressionContext exprContext,
            IMExpression[] arrayParameter) throws IMException
    {
        // Validation runs first, so a bad argument reports its own error rather than this one.
        getResult(exprContext, arrayParameter);
        throw new IMException("Function 'getValue' is not implemented in 'Sum'");
    }
}
