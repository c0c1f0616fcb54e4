package mellevex.expression;

import mellevex.exception.IMException;

/** A function of expressions: its result type, its SQL and its value. */
public abstract class IMExpressionFunction {
	public abstract IMExpression getResult(IMExpressionContext exprContext, IMExpression[] arrayParameter) throws IMException;

	public abstract IMExpression getSQL(IMExpressionContext exprContext, IMExpression[] arrayParameter) throws IMException;

	public abstract IMExpression getValue(IMExpressionContext exprContext, IMExpression[] arrayParameter) throws IMException;
}
