/*
 * Declares the checks an agent installer offers: support, installed state and a page id.
 */
package com.valbevan.fusionreactor.observabilityagent;

public interface IObservabilityAgentInstaller {
  boolean isSupported();

  boolean isInstalled();

  String getPageUrlId();
}
