package com.valbevan.fusionreactor.notifications;

import java.util.List;

/**
 * Stand-in for the host console's API: the registered notifications.
 */
public interface INotificationManager {

  List<INotification> getNotifications();

  void deregisterNotification(INotification notification);
}
