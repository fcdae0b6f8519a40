/*
 * Reads client photo and boarding QR settings by key from the CustomizationManager singleton.
 * Nothing is cached here, so each call returns the value the customization currently holds.
 */
package com.zenrenix.obsavan.provider.client_info_provider.internal;

import app.customization.CustomizationManager;

public abstract class ClientPhotoConfig {
  public static boolean isSaveClientPhotos() {
    return CustomizationManager.getInstance().getBoolean("save_client_photos");
  }

  public static boolean isPhotoUploadsToProfileDisabled() {
    return CustomizationManager.getInstance().getBoolean("disable_photo_uploads_to_profile");
  }

  public static double getClientPhotoMaxSize() {
    return CustomizationManager.getInstance().getDouble("client_photo_max_size");
  }

  public static boolean isBoardingQrCodeEnabled() {
    return CustomizationManager.getInstance().getBoolean("boarding_qr_code");
  }
}
