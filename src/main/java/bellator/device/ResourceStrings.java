/*
 * Integer constants, one per named string, each one above the entry before it. They are static
 * final primitives set from literals, so they are compile-time constants copied into every class
 * that reads them, and a changed value only takes effect after those classes are recompiled.
 */
package bellator.device;

public final class ResourceStrings
{

	/**
	 * Lowest value of the run; the entries that follow are consecutive, ending with
	 * open_client_extra, and no two share a value.
	 */
	public static final int bellator = 2131099648;
	public static final int next = 2131099649;
	public static final int finish = 2131099650;
	/**
	 * Setup entries for the two link kinds, usb and spp, followed by have_/_setup pairs for
	 * windows, macosx, linux and android.
	 */
	public static final int usb_setup = 2131099651;
	public static final int spp_setup = 2131099652;
	public static final int keep_unplugged = 2131099653;
	public static final int have_windows = 2131099654;
	public static final int windows_setup = 2131099655;
	public static final int have_macosx = 2131099656;
	public static final int macosx_setup = 2131099657;
	public static final int have_linux = 2131099658;
	public static final int linux_setup = 2131099659;
	public static final int have_android = 2131099660;
	public static final int android_setup = 2131099661;
	/**
	 * The select_, download_, copy_ and install_ entries cover choosing a link and getting the
	 * client; their values continue the sequence without gaps.
	 */
	public static final int select_usb = 2131099662;
	public static final int select_spp = 2131099663;
	public static final int download_client_using_smartphone = 2131099664;
	public static final int download_client_indirectly = 2131099665;
	public static final int download_client_using_computer = 2131099666;
	public static final int copy_client_download = 2131099667;
	public static final int copy_client_link = 2131099668;
	public static final int copy_client_transfer = 2131099669;
	public static final int install_client_core = 2131099670;
	public static final int install_client_extra = 2131099671;
	public static final int install_client_next = 2131099672;
	public static final int install_client_android = 2131099673;
	public static final int check_cable = 2131099674;
	/**
	 * The enable_adb variants and the connect_ entries are split by platform and link kind,
	 * matching the setup pairs above.
	 */
	public static final int enable_adb = 2131099675;
	public static final int enable_adb_ics = 2131099676;
	public static final int enable_adb_off = 2131099677;
	public static final int enable_adb_settings = 2131099678;
	public static final int enable_adb_on = 2131099679;
	public static final int attach_device = 2131099680;
	public static final int detach_device = 2131099681;
	public static final int connect_usb_windows = 2131099682;
	public static final int connect_usb_macosx = 2131099683;
	public static final int connect_usb_linux = 2131099684;
	public static final int connect_usb_android = 2131099685;
	public static final int connect_spp_windows = 2131099686;
	public static final int connect_spp_android = 2131099687;
	public static final int android_workaround = 2131099688;
	public static final int obtaining_status = 2131099689;
	/**
	 * Status entries: for each link kind a disabled, enabled and connected value, plus a separate
	 * legacy connected value for usb.
	 */
	public static final int usb_disabled = 2131099690;
	public static final int usb_enabled = 2131099691;
	public static final int usb_connected_legacy = 2131099692;
	public static final int usb_connected = 2131099693;
	public static final int spp_disabled = 2131099694;
	public static final int spp_enabled = 2131099695;
	public static final int spp_connected = 2131099696;
	public static final int usb_connection = 2131099697;
	public static final int usb = 2131099698;
	public static final int usb_settings = 2131099699;
	public static final int usb_help = 2131099700;
	public static final int resolver = 2131099701;
	public static final int spp_connection = 2131099702;
	public static final int spp = 2131099703;
	public static final int spp_help = 2131099704;
	public static final int about = 2131099705;
	public static final int copyright = 2131099706;
	public static final int help = 2131099707;
	public static final int welcome = 2131099708;
	public static final int welcome_yes = 2131099709;
	public static final int welcome_no = 2131099710;
	/**
	 * The status_enabled_ entries say which links are on: usb, spp or both.
	 */
	public static final int status_enabled_usb = 2131099711;
	public static final int status_enabled_spp = 2131099712;
	public static final int status_enabled_both = 2131099713;
	public static final int status_tip = 2131099714;
	/**
	 * From here to resolver_delayed the names describe failure conditions; the last two
	 * open_client_ entries parallel install_client_core and install_client_extra.
	 */
	public static final int jni_failed = 2131099715;
	public static final int port_busy = 2131099716;
	public static final int adb_disabled = 2131099717;
	public static final int adb_disabled_ics = 2131099718;
	public static final int no_bluetooth_api = 2131099719;
	public static final int no_bluetooth_hw = 2131099720;
	public static final int permission_bug = 2131099721;
	public static final int rfcomm_failed = 2131099722;
	public static final int resolver_delayed = 2131099723;
	public static final int open_client_core = 2131099724;
	public static final int open_client_extra = 2131099725;
}
