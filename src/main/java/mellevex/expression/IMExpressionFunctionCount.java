/*
 * Turns the Count expression function into SQL over exactly one argument of any type. getSQL
 * validates through getResult, then counts the argument's column in a subquery that the context's
 * aggregate tail completes. getValue always throws after validation.
 */
package mellevex.expression;

import mellevex.exception.IMException;

public class IMExpressionFunctionCount extends
    IMExpressionFunction
{

  public IMExpression getResult(
      IMExpressionContext exprContext,
      IMExpression [] arrayParameter) throws IMException
  {
    int parameters = arrayParameter.length;
    if (parameters!=1)
    {
      throw new IMException(
          "Function 'Count' called with " +
          parameters + " parameters");
    }

    // No type check is made: an argument of any type can be counted, and the result is always a
    // number.
    return new IMExpression("number");
  }

  public IMExpression getSQL(
      IMExpressionContext exprContext,
      IMExpression [] arrayParameter) throws IMException
  {
    int parameters = arrayParameter.length;
    if(parameters!=1)
    {
      throw new IMException(
          "Function 'Count' called with " +
          parameters + " parameters");
    }
	IMExpression result = getResult(exprContext,arrayParameter);
    String colid = arrayParameter[0].getFormula();
    String column = arrayParameter[0].getSQL();
	String innerClosedTail = exprContext.getAggregateInnerSelectTail(colid,"");
	// IFNULL maps a NULL subquery result to 0, keeping the same shape as the other aggregate
	// functions.
	String sql = " IFNULL ( "+
				"( "+
				"SELECT COUNT( " +column+" ) "+innerClosedTail +
				" ), 0 ) ";
 
    return new IMExpression(result.getType(), sql);
  }

  public IMExpression getValue(
    IMExpressionContext exprContext,
    IMExpression [] arrayParameter) throws IMException
  {
    getResult(exprContext,arrayParameter);
    throw new IMException("Function 'getValue' is not implemented in 'count'");
  }
}
