package com.valbevan.fusionreactor.notifications;

/**
 * Stand-in for the host console's API: a notification shown in the console.
 */
public interface INotification {

  String getTitle();

  INotificationSource getSource();
}
