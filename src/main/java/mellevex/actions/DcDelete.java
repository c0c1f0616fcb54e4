/*
 * The delete action: its filter files end ".delete", column ACT_DELETE.
 */
package mellevex.actions;

public class DcDelete extends DcAction {
	public DcDelete() {
		super("delete", "ACT_DELETE");
	}
}
