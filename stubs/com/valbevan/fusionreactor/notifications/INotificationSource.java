package com.valbevan.fusionreactor.notifications;

/**
 * Stand-in for the host console's API: where a notification comes from.
 */
public interface INotificationSource {

  String getID();
}
