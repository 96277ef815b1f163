package com.evvalio.standardinfrastructure.database;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's transactional session manager: the unit of work of the current transaction of
 * this thread. The host begins the transaction by asking for it and ends it with commit or release.
 */
public class SessionManagerTx {

    private static final ThreadLocal<UnitOfWork> current = new ThreadLocal<UnitOfWork>();

    public static UnitOfWork getUnitOfWork() {
        if (current.get() == null) {
            current.set(AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork());
        }
        return current.get();
    }

    /** Commits the current transaction. */
    public static void commit() {
        current.get().commit();
        current.remove();
    }

    /** Ends the current transaction, if any, without committing it. */
    public static void release() {
        if (current.get() != null) {
            current.get().release();
            current.remove();
        }
    }
}
