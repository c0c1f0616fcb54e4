/*
 * The compress action: its filter files end ".compress", column ACT_COMPRESS.
 */
package mellevex.actions;

public class DcCompress extends DcAction {
	public DcCompress() {
		super("compress", "ACT_COMPRESS");
	}
}
