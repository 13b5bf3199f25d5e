package eu.melrito;

/**
 * A notification shown in the notification list: an alert (AlertNotification) or a message
 * (MessageNotification).
 */
public interface NotificationInterface {
    int getObjectId();

    String getDescription();

    int getState();

    int getTime();
}
