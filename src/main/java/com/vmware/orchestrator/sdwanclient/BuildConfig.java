package com.vmware.orchestrator.sdwanclient;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.vmware.orchestrator.sdwanclient";

  public static final String BUILD_TYPE = "production";

  public static final int VERSION_CODE = 5622;

  public static final String VERSION_NAME = "1.25.0";
}
