package app.collect;

import app.notify.NotificationHelper2;

/**
 * Adds no members; all behaviour comes from NotificationHelper2.
 */
public abstract class AbstractReadOnlyCollection extends NotificationHelper2 {
}
