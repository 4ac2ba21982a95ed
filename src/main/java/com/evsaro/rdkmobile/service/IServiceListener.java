/*
 * Common lifecycle for service listeners; humanStopped clears auto-resume state.
 */
package com.evsaro.rdkmobile.service;

public interface IServiceListener {
  void register();

  void unregister();

  void humanStopped();
}
