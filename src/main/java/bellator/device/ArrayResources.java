/*
 * Named integer constants sharing the 0x7f050000 base; their low parts do not follow declaration
 * order.
 */
package bellator.device;

public final class ArrayResources {
	public static final int resolver_entries = 0x7f050004;
	public static final int resolver_labels = 0x7f050000;
	public static final int resolver_values = 0x7f050001;
	public static final int macosx_version_hints = 0x7f050003;
	public static final int macosx_version_labels = 0x7f050002;
}
