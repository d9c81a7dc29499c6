package com.zalbero.features.overlay;

/**
 * Implemented by ActivityC, so LockedScreenDialActivity is injected from the activity-level graph.
 */
public interface LockedScreenDialActivity_GeneratedInjector {
  void injectLockedScreenDialActivity(LockedScreenDialActivity lockedScreenDialActivity);
}
