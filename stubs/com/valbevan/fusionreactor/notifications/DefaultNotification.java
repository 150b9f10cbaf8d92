package com.valbevan.fusionreactor.notifications;

/**
 * Stand-in for the host console's API: a plain notification.
 */
public class DefaultNotification implements INotification {

  private final String title;
  private final INotificationSource source;

  public DefaultNotification(String title, String description, short severity, boolean dismissable, INotificationSource source) {
    this.title = title;
    this.source = source;
  }

  public void setBanner(boolean banner, int seconds) {
    // the stand-in host lists notifications by title only; it shows no banner
  }

  public String getTitle() {
    return title;
  }

  public INotificationSource getSource() {
    return source;
  }
}
