/*
 * Holds the integer identifier settings as a compile-time constant.
 */
package bellator.device;

public final class PreferenceResources {

    public static final int settings = 2130968576;
}
