/*
 * The edit action: its filter files end ".edit", column ACT_EDIT.
 */
package mellevex.actions;

public class DcEdit extends DcAction {
	public DcEdit() {
		super("edit", "ACT_EDIT");
	}
}
