/*
 * Tests MongoCacheFactory against an in-memory MongoDB server that the class rule runs for the
 * whole class. Clients are built from named connection settings and cached per name until closed.
 * DAOs are cached per thread and per connection, database and table; on connection main each holds
 * an open transaction that commit, rollback, clear and closeAll end or drop. Every cached client
 * is closed after each test so nothing leaks into the next. TransactionAspectTest reuses
 * mongoStandIn and assertRefused.
 */
package com.ai.ipu.nosql.mongodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.stub.MongoStandIn;
import com.ai.ipu.nosql.util.NosqlException;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.internal.session.ServerSessionPool;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

import de.bwaldvogel.mongo.MongoServer;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class MongoCacheFactoryTest {

    @ClassRule
    public static final ExternalResource mongo = mongoStandIn();

    /**
     * Runs the MongoDB stand-in for one test class, on the port that the test ipu-nosql.xml names.
     */
    public static ExternalResource mongoStandIn() {
        return new ExternalResource() {
            private MongoServer server;

            protected void before() {
                server = MongoStandIn.start(27017);
            }

            protected void after() {
                // Used through @ClassRule, so before and after run once per test class rather than
                // once per test.
                server.shutdownNow();
            }
        };
    }

    @After
    public void closeClients() {
        // Without this, a client opened in one test would stay cached and be reused by the next,
        // hiding client creation from it.
        MongoCacheFactory.closeAll();
    }

    @Test
    public void clientFromSettingsCachedPerName() throws Exception {
        MongoClient client = MongoCacheFactory.takeMongoClient("secure");
        assertEquals(10, client.getMongoClientOptions().getConnectionsPerHost());
        assertEquals(ReadPreference.nearest(), client.getMongoClientOptions().getReadPreference());
        MongoCredential credential = client.getCredential();
        assertEquals(MongoCredential.SCRAM_SHA_256_MECHANISM, credential.getMechanism());
        assertEquals("admin", credential.getSource());
        assertEquals("app", credential.getUserName());
        assertArrayEquals("k1:secret".toCharArray(), credential.getPassword());

        // The second take returns the cached client. A close with null database and table drops
        // it, so the next take builds a new one.
        assertSame(client, MongoCacheFactory.takeMongoClient("secure"));
        MongoCacheFactory.close("secure", null, null);
        MongoClient next = MongoCacheFactory.takeMongoClient("secure");
        assertNotSame(client, next);
        // The replaced client is closed here so it does not outlive the test.
        client.close();
    }

    @Test
    public void closeAllClosesClientsAndClearsTheThreadsDaos() throws Exception {
        MongoClient client = MongoCacheFactory.takeMongoClient("main");
        INoSql orders = MongoCacheFactory.getMongoDao("main", "shop", "orders");
        MongoCacheFactory.closeAll();
        try {
            // After closeAll the old client refuses work with IllegalStateException. Both caches
            // are then rebuilt on the next request.
            client.getDatabase("shop").listCollectionNames().first();
            fail("the client was not closed");
        } catch (IllegalStateException expected) {
        }
        assertNotSame(client, MongoCacheFactory.takeMongoClient("main"));
        assertNotSame(orders, MongoCacheFactory.getMongoDao("main", "shop", "orders"));

        // another thread closes the clients first; this thread's closeAll still clears its DAOs
        INoSql items = MongoCacheFactory.getMongoDao("main", "shop", "items");
        Thread other = new Thread(MongoCacheFactory::closeAll);
        other.start();
        other.join();
        MongoCacheFactory.closeAll();
        assertNotSame(items, MongoCacheFactory.getMongoDao("main", "shop", "items"));
    }

    @Test
    public void clientCreationErrors() throws Exception {
        // Each misconfigured connection must fail while its client is built, with the exact
        // exception class and the description of the matching NosqlException; an empty server list
        // surfaces as IllegalArgumentException rather than IpuException.
        assertCreateFails("badReadPreference", IpuException.class, NosqlException.IPU_NOSQL_READ_PREFERENCE_ERR);
        assertCreateFails("badAuthMechanism", IpuException.class, NosqlException.IPU_NOSQL_AUTH_MECHANISM_STYLE_ERR);
        assertCreateFails("noServers", IllegalArgumentException.class, NosqlException.IPU_NOSQL_SERVER_PROPERTIES_ERR);
    }

    private static void assertCreateFails(String connName, Class<? extends Exception> type, NosqlException expected) throws Exception {
        try {
            MongoCacheFactory.createNewClient(connName);
            fail("no exception for " + connName);
        } catch (Exception e) {
            // Comparing classes with assertSame rejects subclasses, so a more specific exception
            // fails the test.
            assertSame(type, e.getClass());
            assertEquals(expected.getDescription(), e.getMessage());
        }
    }

    @Test
    public void daosPerThreadCommitAndRollback() throws Exception {
        INoSql orders = MongoCacheFactory.getMongoDao("main", "shop", "orders");
        assertSame(orders, MongoCacheFactory.getMongoDao("main", "shop", "orders"));
        // The same key in another thread must give a different DAO, whose open session stays
        // checked out for the rest of the test.
        FutureTask<INoSql> other = new FutureTask<INoSql>(() -> MongoCacheFactory.getMongoDao("main", "shop", "orders"));
        new Thread(other).start();
        assertNotSame(orders, other.get());
        INoSql items = MongoCacheFactory.getMongoDao("main", "shop", "items");

        // the driver refuses to abort a committed transaction and to commit an aborted one
        MongoCacheFactory.commit("main", "shop", "orders");
        // Calling abort on the same object shows that the factory's commit ended this very
        // transaction.
        assertRefused(orders::abortTransaction);
        MongoCacheFactory.rollback("main", "shop", "items");
        assertRefused(items::commitTransaction);
        // the sessions of both ended transactions are back in the pool; the other thread's is not
        assertEquals(1, sessionsInUse(MongoCacheFactory.takeMongoClient("main")));

        // clear drops the cached DAO, so the next request builds a new object.
        MongoCacheFactory.clear("main", "shop", "orders");
        assertNotSame(orders, MongoCacheFactory.getMongoDao("main", "shop", "orders"));
    }

    private static int sessionsInUse(MongoClient client) throws Exception {
        // getServerSessionPool is not public on Mongo, so reflection reaches it; getInUseCount
        // counts sessions taken from the pool and not yet returned.
        Method pool = Mongo.class.getDeclaredMethod("getServerSessionPool");
        pool.setAccessible(true);
        return ((ServerSessionPool) pool.invoke(client)).getInUseCount();
    }

    public static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("the transaction was still open");
        } catch (IllegalStateException e) {
            // The driver's refusals contain "after calling". Any other IllegalStateException fails
            // here, and assertTrue reports its actual message.
            assertTrue(e.getMessage(), e.getMessage().contains("after calling"));
        }
    }
}
