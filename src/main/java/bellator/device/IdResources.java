package bellator.device;

/**
 * These values are Android resource IDs for view ids. The IDs for open_client and
 * install_client_extra, and for android and windows, are not in the order they are listed.
 */
public final class IdResources {
	/**
	 * Values must equal the generated resource ids; HelpTest finds views through these names.
	 */
	public static final int next = 0x7f070000;
	public static final int help = 0x7f070001;
	public static final int connect_usb_macosx_version = 0x7f070002;
	public static final int connect_usb_macosx_hint = 0x7f070003;
	public static final int copy_client_link = 0x7f070004;
	public static final int download_client_indirectly = 0x7f070005;
	public static final int enable_adb = 0x7f070006;
	public static final int enable_adb_off = 0x7f070007;
	public static final int enable_adb_settings = 0x7f070008;
	public static final int enable_adb_on = 0x7f070009;
	/**
	 * These two are swapped in value: open_client sorts after install_client_extra by id.
	 */
	public static final int open_client = 0x7f07000b;
	public static final int install_client_extra = 0x7f07000a;
	public static final int android = 0x7f07000d;
	public static final int windows = 0x7f07000c;
	public static final int macosx = 0x7f07000e;
	public static final int linux = 0x7f07000f;
}
