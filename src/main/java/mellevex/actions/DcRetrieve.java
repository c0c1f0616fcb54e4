/*
 * The retrieve action: its filter files end ".retrieve", column ACT_RETRIEVE.
 */
package mellevex.actions;

public class DcRetrieve extends DcAction {
	public DcRetrieve() {
		super("retrieve", "ACT_RETRIEVE");
	}
}
