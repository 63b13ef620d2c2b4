package com.melmevik.Serko;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melmevik.Fcmtravel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fcmtravel";
  public static final int VERSION_CODE = 119;
  public static final String VERSION_NAME = "1.8.8";
  public static final String CLIENT_ID = "YOUR_CLIENT_ID";
  public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
  public static final boolean CERT_PINNING_ENABLED = true;
  public static final boolean EMBED_INCHARGE = false;
  public static final boolean EMBED_SERKOTRAVEL = false;
}
