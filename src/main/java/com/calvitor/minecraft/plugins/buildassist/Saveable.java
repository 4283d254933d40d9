/*
 * Implemented by components that write their state to disk on request.
 */
package com.calvitor.minecraft.plugins.buildassist;

public interface Saveable {
  void save();
}
