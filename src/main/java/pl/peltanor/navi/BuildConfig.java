package pl.peltanor.navi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.peltanor.navi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 153;
  public static final String VERSION_NAME = "1.53";
  public static final boolean SELF_UPDATE = true;
}
