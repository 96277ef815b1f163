package com.evvalio.standardinfrastructure.database;

import com.evvalio.pma.multiissuer.DataContext;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.eclipse.persistence.sessions.server.Server;
import org.eclipse.persistence.tools.schemaframework.SchemaManager;

/**
 * Stand-in for the host product's EclipseLink session manager: one session logged into an H2 database, whose URL is
 * the system property pma.db.url (default a file under target/). Tables and columns are created from the mappings
 * when missing (META-INF/persistence.xml: the host's classes; META-INF/orm.xml: the project's own; sds-tables.sql:
 * the secure data store tables read with SQL). The host's installation has a
 * scope and a data context to work in, named by the system properties pma.scope (default DEFAULT) and
 * pma.dataContext (default 1); they are created when missing.
 */
public class AffinaTOPLinkSessionManager {

    /** The scope and data context of the host's installation. */
    public static final String SCOPE = System.getProperty("pma.scope", "DEFAULT");
    public static final String DATA_CONTEXT = System.getProperty("pma.dataContext", "1");

    private static EntityManagerFactory factory;
    private static Server session;

    public static synchronized Server getSession() {
        if (session == null) {
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("javax.persistence.jdbc.url", System.getProperty("pma.db.url", "jdbc:h2:./target/pma-db"));
            factory = Persistence.createEntityManagerFactory("pma", properties);
            session = JpaHelper.getServerSession(factory);
            new SchemaManager(session).extendDefaultTables(false);
            session.executeNonSelectingSQL("RUNSCRIPT FROM 'classpath:/sds-tables.sql'");
            UnitOfWork uow = session.acquireUnitOfWork();
            DataContext.create(uow, Scope.create(uow, SCOPE), DATA_CONTEXT);
            uow.commit();
        }
        return session;
    }

    /** The stand-in has no read-only reference session. */
    public static boolean shouldUseReferenceSession() {
        return false;
    }

    /** Runs the named query of the class's descriptor with the arguments. */
    public static Object referenceSessionQuery(String queryName, Class cls, Object... arguments) {
        return getSession().executeQuery(queryName, cls, new java.util.Vector<Object>(java.util.Arrays.asList(arguments)));
    }
}
