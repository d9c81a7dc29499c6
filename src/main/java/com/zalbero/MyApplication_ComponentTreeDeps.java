package com.zalbero;

/**
 * An empty marker type; it has no members to use or call.
 */
public final class MyApplication_ComponentTreeDeps {
}
