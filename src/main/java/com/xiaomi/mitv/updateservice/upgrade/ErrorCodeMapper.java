/*
 * Turns an error enum into a fixed integer; null and any constant not listed yield -1.
 */
package com.xiaomi.mitv.updateservice.upgrade;

import com.xiaomi.mitv.updateservice.appmodel.AppStateEvent;

/**
 * Mapping upgrade (install) error code to a serials of integer
 */
public class ErrorCodeMapper {
  public static int toCode(AppStateEvent.ErrorCode errorCode) {
    // Needed because a switch on a null enum throws NullPointerException.
    if (errorCode == null) {
      return -1;
    }

    // The numbers do not follow case order: ERROR_DOWNLOAD_FAIL is 4 while ERROR_DOWNLOAD_DELETED
    // is 3, 16 to 18 are scattered, and INSTALL_FAILED_VERSION_DOWNGRADE is -25; changing any
    // value changes what receivers of these codes get.
    switch (errorCode) {
      case ERROR_CONNECT_FAIL:
        return 0;
      case ERROR_CONNECT_NO_FIT_FAIL:
        return 1;
      case ERROR_DOWNLOAD_START_FAIL:
        return 2;
      case ERROR_DOWNLOAD_FAIL:
        return 4;
      case ERROR_DOWNLOAD_DELETED:
        return 3;
      case ERROR_DOWNLOAD_DUPLICATE:
        return 16;
      case ERROR_INSTALL_HASH_FAIL:
        return 5;
      case ERROR_INSTALL_PARSE_FAIL:
        return 6;
      case ERROR_INSTALL_INCONSISTENT_FAIL:
        return 7;
      case ERROR_INSTALL_VERIFICATION_FAIL:
        return 8;
      case ERROR_INSTALL_MISSING_SHARED_LIBRARY:
        return 9;
      case ERROR_INSTALL_SDCARD_NOT_AVAILABLE:
        return 10;
      case ERROR_INSTALL_STORAGE_NOT_ENOUGH:
        return 11;
      case ERROR_INSTALL_PATCH_FAILED:
        return 12;
      case ERROR_INSTALLED_ALREADY:
        return 17;
      case ERROR_INSTALL_DEFAULT_FAIL:
        return 13;
      case ERROR_NONSYSTEM_APP_SIGN_NOT_MATCH:
        return 14;
      case ERROR_REMOVE_PACKAGE_TIMEOUT:
        return 15;
      case INSTALL_FAILED_VERSION_DOWNGRADE:
        return -25;
      case ERROR_SILENT_UPDATE_APP_ON_TOP:
        return 18;
      default:
        return -1;
    }
  }
}
