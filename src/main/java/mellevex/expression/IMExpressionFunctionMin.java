/*
 * Turns the Min expression function into SQL for one argument of any type except boolean.
 * getResult checks the argument count and type and returns the argument's type. getSQL builds MIN
 * over the column inside a subquery finished by the context's aggregate tail, with a fallback
 * literal for when it yields NULL. getValue only validates, then throws.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionMin extends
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
                    "Function 'Min' called with " +
                            parameters + " parameters");
        }
        // Only boolean is refused. The result type is copied from the argument, so a datetime
        // minimum stays datetime.
        if ("boolean".equals(arrayParameter[0].getType()))
        {
            throw new IMException(
                    "Function 'Min' called with illegal type: " +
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
                    "Function 'Min' called with " +
                            parameters + " parameters");
        }
        IMExpression result = getResult(exprContext, arrayParameter);
        String colid = arrayParameter[0].getFormula();
        String column = arrayParameter[0].getSQL();

        // The literal that replaces NULL is 0 by default, '0000-00-00 00:00:00' for datetime and
        // '-' for string. For example, a string column with no rows gives '-'.
        String zero = "0";
        if ("datetime".equals(result.getType()))
        {
            zero = "'0000-00-00 00:00:00'";
        }
        if ("string".equals(result.getType()))
        {
            zero = "'-'";
        }
        // The argument's formula identifies the column to the context, and the empty suffix leaves
        // the tail without a comparison.
        String innerClosedTail = exprContext.getAggregateInnerSelectTail(colid,"");

        String sql = " IFNULL ( ( SELECT MIN( " + column + " ) " + innerClosedTail + " ) ," + zero + " ) ";

        return new IMExpression(result.getType(), sql);
    }

    public IMExpression getValue(
            IMExpressionContext exprContext,
            IMExpression[] arrayParameter) throws IMException
    {
        // Argument errors surface before the not-implemented error.
        getResult(exprContext, arrayParameter);
        throw new IMException("Function 'getValue' is not implemented in 'min'");
    }
}
