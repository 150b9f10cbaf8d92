package com.valbevan.fusionreactor.notifications;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host console's API: an in-memory notification service. Its manager lists what
 * is registered until it is deregistered.
 */
public class StandInNotificationService implements INotificationService, INotificationManager {

  private final List<INotification> notifications = new ArrayList<INotification>();

  public synchronized void registerNotification(INotification notification) {
    notifications.add(notification);
  }

  public INotificationManager getManagerInstance() {
    return this;
  }

  /** @return a copy, in order of registration */
  public synchronized List<INotification> getNotifications() {
    return new ArrayList<INotification>(notifications);
  }

  public synchronized void deregisterNotification(INotification notification) {
    notifications.remove(notification);
  }
}
