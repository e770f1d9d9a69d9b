/*
 * Empty event, posted each time a conversation notification is shown.
 */
package com.yahoo.presto.event;

public class NewNotificationEvent {
}
