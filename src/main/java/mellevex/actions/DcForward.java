/*
 * The forward action: its filter files end ".forward", column ACT_FORWARD.
 */
package mellevex.actions;

public class DcForward extends DcAction {
	public DcForward() {
		super("forward", "ACT_FORWARD");
	}
}
