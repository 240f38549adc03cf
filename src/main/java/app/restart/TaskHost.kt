package app.restart

/** What a Restarter's drain hands to each PendingTask. */
interface TaskHost
