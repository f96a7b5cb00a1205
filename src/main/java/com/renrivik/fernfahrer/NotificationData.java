package com.renrivik.fernfahrer;

/**
 * Contents of one push message, as MyFirebaseMessagingService reads them from the message data.
 */
public class NotificationData {

    private final String image;
    private final int id;
    private final String title;
    private final String textMessage;
    private final String sound;

    public NotificationData(String image, int id, String title, String textMessage, String sound) {
        this.image = image;
        this.id = id;
        this.title = title;
        this.textMessage = textMessage;
        this.sound = sound;
    }

    /**
     * The notification id; a message with the same id replaces the earlier one.
     */
    public int getId() {
        return id;
    }

    /**
     * The title, URL-encoded as sent; null when the message has none.
     */
    public String getTitle() {
        return title;
    }

    /**
     * The text, URL-encoded as sent.
     */
    public String getTextMessage() {
        return textMessage;
    }
}
