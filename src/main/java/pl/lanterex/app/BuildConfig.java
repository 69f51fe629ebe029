package pl.lanterex.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "pl.lanterex.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 66;
  public static final String VERSION_NAME = "3.45";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String PORTAL = "https://serwis.example";
  public static final String FLAVOR = "strona";
  public static final boolean SAMOAKTUALIZACJA = true;
}
