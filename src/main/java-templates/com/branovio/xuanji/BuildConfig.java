package com.branovio.xuanji;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.branovio.xuanji";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 13;

  public static final String VERSION_NAME = "0.3.11";

  public static final String BRANOVIO_API_BASE_URL = "${branovio.api.base.url}";

  public static final String BRANOVIO_TERMS_URL = "";

  public static final String BRANOVIO_PRIVACY_URL = "";

  public static final String BRANOVIO_SUPPORT_EMAIL = "";

  public static final String BRANOVIO_OPERATOR_NAME = "";

  public static final String BRANOVIO_TERMS_SHA256 = "a7cfd49c6b05718f18c567f550243a26b550feeb1bd2111a577c82385d083f61";

  public static final String BRANOVIO_PRIVACY_SHA256 = "a2f53927dd74d57ee0ed862c0f6b6d540c1805ca242252ed112ee34b9cccd640";
}
