package com.valbevan.fusionreactor.notifications;

/**
 * Stand-in for the host console's API: a plain notification.
 */
public class DefaultNotification implements INotification {

  private final String title;
  private final String description;
  private final short severity;
  private final boolean dismissable;
  private final INotificationSource source;
  private boolean banner;
  private int bannerSeconds;

  public DefaultNotification(String title, String description, short severity, boolean dismissable, INotificationSource source) {
    this.title = title;
    this.description = description;
    this.severity = severity;
    this.dismissable = dismissable;
    this.source = source;
  }

  public void setBanner(boolean banner, int seconds) {
    this.banner = banner;
    this.bannerSeconds = seconds;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public INotificationSource getSource() {
    return source;
  }

  @Override
  public String toString() {
    return "[" + (source == null ? "?" : source.getID()) + "] severity " + severity + (banner ? " banner " + bannerSeconds + "s" : "")
        + (dismissable ? " dismissable" : "") + ": " + title + " - " + description;
  }
}
