package com.zalbero.features.smsforwarder;

/**
 * Implemented by SingletonC, so SmsBroadcastReceiver gets its fields from the root graph.
 */
public interface SmsBroadcastReceiver_GeneratedInjector {
  void injectSmsBroadcastReceiver(SmsBroadcastReceiver smsBroadcastReceiver);
}
