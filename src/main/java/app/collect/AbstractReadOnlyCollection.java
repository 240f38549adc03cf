package app.collect;

import app.notify.NotificationHelper;

/**
 * Adds no members; all behaviour comes from NotificationHelper.
 */
public abstract class AbstractReadOnlyCollection extends NotificationHelper {
}
