/*
 * The copy action: its filter files end ".copy", column ACT_COPY.
 */
package mellevex.actions;

public class DcCopy extends DcAction {
	public DcCopy() {
		super("copy", "ACT_COPY");
	}
}
