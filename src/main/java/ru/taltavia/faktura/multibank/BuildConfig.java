package ru.taltavia.faktura.multibank;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.taltavia.faktura.expressbank";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "expressbankProd";
  public static final String FLAVOR_bank = "expressbank";
  public static final String FLAVOR_scheme = "prod";
  public static final int VERSION_CODE = 222;
  public static final String VERSION_NAME = "3.35.1.2";
}
