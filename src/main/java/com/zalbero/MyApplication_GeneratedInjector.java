package com.zalbero;

/**
 * Implemented by SingletonC, so MyApplication gets its fields from the root graph.
 */
public interface MyApplication_GeneratedInjector {
  void injectMyApplication(MyApplication myApplication);
}
