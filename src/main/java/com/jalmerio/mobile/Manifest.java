package com.jalmerio.mobile;

/**
 * Permission name constants; each string must match the permission name exactly as declared.
 */
public final class Manifest {
  public static final class permission {
    /**
     * <b>Permission required to receive ADM messages</b>
     */
    public static final String RECEIVE_ADM_MESSAGE = "com.jalmerio.mobile.permission.RECEIVE_ADM_MESSAGE";
  }
}
