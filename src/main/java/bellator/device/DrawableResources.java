/*
 * Integer IDs for four images, numbered consecutively from 0x7f020000 in declaration order.
 */
package bellator.device;

public final class DrawableResources {
	public static final int icon = 0x7f020000;
	public static final int status = 0x7f020001;
	public static final int taskbar_spp = 0x7f020002;
	public static final int taskbar_usb = 0x7f020003;
}
