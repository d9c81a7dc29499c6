/*
 * Declares the entry point Hilt's component implements to fill the injected fields of
 * WebhookForegroundService.
 */
package com.zalbero.features.webhook;

public interface WebhookForegroundService_GeneratedInjector {
  void injectWebhookForegroundService(WebhookForegroundService webhookForegroundService);
}
