package com.zalbero;

/**
 * Implemented by ActivityC below, so MainActivity is injected from the activity-level graph.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
