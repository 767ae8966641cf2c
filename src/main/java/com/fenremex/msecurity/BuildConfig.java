package com.fenremex.msecurity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenremex.msecurity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zms";
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "2.0.0";
  public static final String Z_VERSION = "ZMS";
  public static final String PARTNER_ID = "800";
  public static final boolean IS_REBRAND = false;
  public static final String MAIL_ADDRESS = "contact@vendor.example";
}
