/*
 * The printrep action: its filter files end ".printrep", column ACT_PRINTREP.
 */
package mellevex.actions;

public class DcPrintRep extends DcAction {
	public DcPrintRep() {
		super("printrep", "ACT_PRINTREP");
	}
}
