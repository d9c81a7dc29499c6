/*
 * Declares the entry point Hilt's component implements to fill the injected fields of
 * AamapayFirebaseMessagingService.
 */
package com.zalbero.features.webhook;

public interface AamapayFirebaseMessagingService_GeneratedInjector {
  void injectAamapayFirebaseMessagingService(
      AamapayFirebaseMessagingService aamapayFirebaseMessagingService);
}
