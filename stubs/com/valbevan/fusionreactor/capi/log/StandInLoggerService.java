package com.valbevan.fusionreactor.capi.log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Stand-in for the host console's API: each log name is the java.util.logging logger
 * "com.valbevan.fusionreactor.logging.&lt;name&gt;", given level INFO when it has none, writing
 * to &lt;logDir&gt;/&lt;name&gt;.log.
 */
public class StandInLoggerService implements IFusionLoggerService {

  public static final String PREFIX = "com.valbevan.fusionreactor.logging.";

  private final File logDir;
  /** Strong references, so the loggers and their levels are kept. */
  private final Map<String, Logger> loggers = new HashMap<String, Logger>();

  public StandInLoggerService(File logDir) {
    this.logDir = logDir;
  }

  /** The logger for a log name, set up on first use. */
  public synchronized Logger getLogger(String name) {
    Logger logger = loggers.get(name);
    if(logger == null) {
      logger = Logger.getLogger(PREFIX + name);
      if(logger.getLevel() == null) {
        logger.setLevel(Level.INFO);
      }
      logger.setUseParentHandlers(false);
      logDir.mkdirs();
      try {
        FileHandler handler = new FileHandler(new File(logDir, name + ".log").getAbsolutePath(), true);
        handler.setFormatter(new LineFormatter());
        logger.addHandler(handler);
      }
      catch(IOException e) {
        throw new UncheckedIOException("Cannot open the log " + name, e);
      }
      loggers.put(name, logger);
    }
    return logger;
  }

  public void log(String name, String message) {
    log(name, Level.INFO, message, null);
  }

  public void log(String name, Level level, String message) {
    log(name, level, message, null);
  }

  public void log(String name, Level level, String message, Throwable t) {
    getLogger(name).log(level, message, t);
  }

  /** One line a record, as SimpleFormatter's "%1$tF %1$tT %4$s %3$s: %5$s%6$s%n". */
  private static final class LineFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
      String thrown = "";
      if(record.getThrown() != null) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        record.getThrown().printStackTrace(pw);
        pw.close();
        thrown = sw.toString();
      }
      return String.format("%1$tF %1$tT %2$s %3$s: %4$s%5$s%n", record.getMillis(), record.getLevel().getName(), record.getLoggerName(), formatMessage(record), thrown);
    }
  }
}
