/*
 * Tests the transaction handling woven around OrderServiceImpl's process methods, against an
 * in-memory MongoDB server that the class rule runs. DAOs are cached per thread, so a DAO the test
 * fetches before a service call is the one the service reuses. The service's return must commit
 * that DAO's transaction and its exception must roll it back. Afterwards the factory must hand out
 * a fresh DAO while keeping the connection's client. A service run in another thread must leave
 * this thread's client and DAOs alone.
 */
package com.ai.ipu.nosql.aspect;

import static com.ai.ipu.nosql.mongodb.MongoCacheFactoryTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.example.service.OrderServiceImpl;
import com.ai.ipu.nosql.mongodb.MongoCacheFactory;
import com.ai.ipu.nosql.mongodb.MongoCacheFactoryTest;
import com.mongodb.MongoClient;

import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Through the example service, which the build weaves with TransactionAspect.
 */
public class TransactionAspectTest {

    @ClassRule
    public static final ExternalResource mongo = MongoCacheFactoryTest.mongoStandIn();

    @After
    public void closeClients() {
        MongoCacheFactory.closeAll();
    }

    @Test
    public void commitsOnReturnRollsBackOnExceptionClearsTheThreadsDaos() throws Exception {
        OrderServiceImpl service = new OrderServiceImpl();
        MongoClient client = MongoCacheFactory.takeMongoClient("main");
        INoSql orders = MongoCacheFactory.getMongoDao("main", "shop", "orders");
        assertEquals("订单A001已保存", service.processSave("A001"));
        // A refusal here shows the save already committed this DAO's transaction, because the
        // driver rejects abort after commit.
        assertRefused(orders::abortTransaction);
        INoSql next = MongoCacheFactory.getMongoDao("main", "shop", "orders");
        assertNotSame(orders, next);

        try {
            service.processCancel("A002");
            fail("the exception did not reach the caller");
        } catch (IllegalArgumentException e) {
            assertEquals("订单A002不存在", e.getMessage());
        }
        // This time the cancel aborted it, so commit is refused.
        assertRefused(next::commitTransaction);
        assertNotSame(next, MongoCacheFactory.getMongoDao("main", "shop", "orders"));
        // Ending the service's transactions drops only DAOs; the cached client survives.
        assertSame(client, MongoCacheFactory.takeMongoClient("main"));
    }

    @Test
    public void serviceInAnotherThreadLeavesThisThreadsClientOpen() throws Exception {
        MongoClient client = MongoCacheFactory.takeMongoClient("main");
        INoSql orders = MongoCacheFactory.getMongoDao("main", "shop", "orders");
        FutureTask<String> other = new FutureTask<String>(() -> new OrderServiceImpl().processSave("A003"));
        new Thread(other).start();
        assertEquals("订单A003已保存", other.get());

        // This would throw IllegalStateException if the other thread's service had closed the
        // shared client.
        client.getDatabase("shop").listCollectionNames().first();
        assertSame(client, MongoCacheFactory.takeMongoClient("main"));
        assertSame(orders, MongoCacheFactory.getMongoDao("main", "shop", "orders"));
    }
}
