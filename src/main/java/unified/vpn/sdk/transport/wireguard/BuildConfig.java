package unified.vpn.sdk.transport.wireguard;

/**
 * Compile-time build metadata for the WireGuard transport.
 */
public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "unified.vpn.sdk.transport.wireguard";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 50010001;
    public static final String VERSION_NAME = "5.0.10-RC1";
}
