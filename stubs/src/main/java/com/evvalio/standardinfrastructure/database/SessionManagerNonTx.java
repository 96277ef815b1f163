package com.evvalio.standardinfrastructure.database;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's non-transactional session manager: a new unit of work, committed by its user.
 */
public class SessionManagerNonTx {

    public static UnitOfWork getUnitOfWork() {
        return AffinaTOPLinkSessionManager.getSession().acquireUnitOfWork();
    }
}
