package com.valbevan.fusionreactor.capi.log;

import java.util.logging.Level;

/**
 * Stand-in for the host console's API: the console's named logs.
 */
public interface IFusionLoggerService {

  /** Logs at INFO. */
  void log(String name, String message);

  void log(String name, Level level, String message);

  void log(String name, Level level, String message, Throwable t);
}
