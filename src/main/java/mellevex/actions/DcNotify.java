/*
 * The notify action: its filter files end ".notify", column ACT_NOTIFY.
 */
package mellevex.actions;

public class DcNotify extends DcAction {
	public DcNotify() {
		super("notify", "ACT_NOTIFY");
	}
}
