/*
 * Turns CountIf into SQL that counts rows where the first argument's column compares equal to the
 * second argument. getSQL checks both arguments, passes "=" plus the second argument's SQL to the
 * context for the subquery tail, and counts the single column under the y qualifier. getValue
 * fails after validation.
 */
package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.util.Helper;

public class IMExpressionFunctionCountIf extends
        IMExpressionFunction
{

	public IMExpression getResult(
			IMExpressionContext exprContext,
			IMExpression[] arrayParameter) throws IMException
	{
		int parameters = arrayParameter.length;
		// Exactly two arguments: the column to test and the value it is compared against.
		if (parameters != 2)
		{
			throw new IMException(
					"Function 'CountIf' called with " +
							parameters + " parameters");
		}
		return new IMExpression("number");
	}

	public IMExpression getSQL(
			IMExpressionContext exprContext,
			IMExpression[] arrayParameter) throws IMException
	{
		int parameters = arrayParameter.length;
		if (parameters != 2)
		{
			throw new IMException(
					"Function 'CountIf' called with " +
							parameters + " parameters");
		}
		IMExpression result = getResult(exprContext, arrayParameter);
		String colid = arrayParameter[0].getFormula();
		if (colid == null)
		{
			throw new IMException("colid is null in countif");
		}
		String dbName = arrayParameter[0].getSQL();
		if (dbName == null)
		{
			throw new IMException("colid dbName is null in countif");
		}
		// A comma marks a multi-column field, which cannot be written as one y. column, so "a,b"
		// is rejected here.
		if (dbName.indexOf(',') != -1)
		{
			throw new IMException("composite field is not allowed in countif:" + colid);
		}
		String innerCompare = arrayParameter[1].getSQL();

        Helper.DEBUG("countif colid:"+colid+" ,dbname:"+dbName);

		// The comparison is passed without brackets, e.g. second-argument SQL 5 gives the suffix
		// "=5". The column is written as y.name, so it must resolve against y in the tail.
		String innerClosedTail = exprContext.getAggregateInnerSelectTail(colid,"="+innerCompare);
		String sql = " IFNULL ( "+
						"( SELECT COUNT( y." + dbName + " ) "+ innerClosedTail +" )" +
						" ,0 ) ";

        Helper.DEBUG("countif resultsql:" + sql);
		return new IMExpression(result.getType(),sql);
	}

	public IMExpression getValue(
			IMExpressionContext exprContext,
			IMExpression[] arrayParameter) throws IMException
	{
		getResult(exprContext, arrayParameter);
		throw new IMException("Function 'getValue' is not implemented in 'countif'");
	}
}
