// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.RemoteMessage): a push
// message (sender, data payload, sent time and optional notification payload).
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

    public static final class Notification {

        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final Map<String, String> data;
    private final long sentTime;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, long sentTime, Notification notification) {
        this.from = from;
        this.data = data;
        this.sentTime = sentTime;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Returns the map passed in, even null; Firebase's getData gives an empty map for no data.
     */
    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }

    public Notification getNotification() {
        return notification;
    }
}
