package com.valbevan.fusionreactor.notifications;

/**
 * Stand-in for the host console's API: the notification service.
 */
public interface INotificationService {

  void registerNotification(INotification notification);

  INotificationManager getManagerInstance();
}
