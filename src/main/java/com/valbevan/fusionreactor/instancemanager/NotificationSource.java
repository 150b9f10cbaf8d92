/*
 * Gives the instance manager's notifications one source: a single static object, returned by every
 * NotificationSource.
 */
package com.valbevan.fusionreactor.instancemanager;

import com.valbevan.fusionreactor.notifications.INotificationSource;

/**
 * The source of the instance manager's notifications.
 */
public class NotificationSource {

    /**
     * Fixed identifier that the shared source reports from getID.
     */
    public static final String ID = "362753fa-2af4-4617-ab68-6cc99b062b9e";

    private static final INotificationSource SOURCE = new INotificationSource() {
        public String getID() {
            return ID;
        }
    };

    public INotificationSource getNotificationSource() {
        return SOURCE;
    }
}
