/*
 * Empty class with no fields, so only its type carries meaning.
 */
package com.yahoo.presto.event;

public class DataSetChangedEvent {
}
