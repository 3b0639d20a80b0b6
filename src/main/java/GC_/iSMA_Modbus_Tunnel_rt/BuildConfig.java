package GC_.iSMA_Modbus_Tunnel_rt;

/**
 * Build metadata of the module.
 */
public final class BuildConfig {

  public static final String MODULE_NAME = "iSMA_Modbus_Tunnel-rt";
  public static final String MODULE_VERSION = "1.0";

  private BuildConfig() {
    // utility holder
  }
}
