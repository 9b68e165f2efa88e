/*
 * Integer IDs for seventeen layouts, numbered consecutively from 0x7f030000 in declaration order,
 * so each value is the base plus its position.
 */
package bellator.device;

public final class LayoutResources {
	/**
	 * The values follow the names' alphabetical order, from attach_device at 0 to select_usb at
	 * 0x10.
	 */
	public static final int attach_device = 0x7f030000;
	public static final int check_cable = 0x7f030001;
	public static final int connect_spp_android = 0x7f030002;
	public static final int connect_spp_windows = 0x7f030003;
	public static final int connect_usb_android = 0x7f030004;
	public static final int connect_usb_linux = 0x7f030005;
	public static final int connect_usb_macosx = 0x7f030006;
	public static final int connect_usb_windows = 0x7f030007;
	public static final int copy_client = 0x7f030008;
	public static final int detach_device = 0x7f030009;
	public static final int download_client = 0x7f03000a;
	public static final int enable_adb = 0x7f03000b;
	public static final int install_client = 0x7f03000c;
	public static final int install_client_android = 0x7f03000d;
	public static final int open_client = 0x7f03000e;
	public static final int select_spp = 0x7f03000f;
	public static final int select_usb = 0x7f030010;
}
