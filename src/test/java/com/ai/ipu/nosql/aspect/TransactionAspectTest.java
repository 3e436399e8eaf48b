package com.ai.ipu.nosql.aspect;

import static com.ai.ipu.nosql.mongodb.MongoCacheFactoryTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.example.service.OrderServiceImpl;
import com.ai.ipu.nosql.mongodb.MongoCacheFactory;
import com.ai.ipu.nosql.mongodb.MongoCacheFactoryTest;
import com.mongodb.MongoClient;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Through the example service, which the build weaves with TransactionAspect.
 */
public class TransactionAspectTest {

    /**
     * Starts an in-memory MongoDB server on 27017 for this class and shuts it down afterwards.
     */
    @ClassRule
    public static final ExternalResource mongo = MongoCacheFactoryTest.mongoStandIn();

    @Test
    public void commitsOnReturnRollsBackOnExceptionClosesBoth() throws Exception {
        OrderServiceImpl service = new OrderServiceImpl();
        // Taken before the first call so that the test can later show this client was closed and
        // that the next take builds a new one.
        MongoClient client = MongoCacheFactory.takeMongoClient("main");
        INoSql orders = MongoCacheFactory.getMongoDao("main", "shop", "orders");
        assertEquals("订单A001已保存", service.processSave("A001"));
        // A committed transaction refuses abort, so this shows processSave committed the orders
        // DAO.
        assertRefused(orders::abortTransaction);
        INoSql next = MongoCacheFactory.getMongoDao("main", "shop", "orders");
        // The thread's DAO was cleared after the call, so the same key now gives a new object.
        assertNotSame(orders, next);
        client = assertClosedAndDropped(client);

        try {
            service.processCancel("A002");
            fail("the exception did not reach the caller");
        } catch (IllegalArgumentException e) {
            assertEquals("订单A002不存在", e.getMessage());
        }
        // processCancel reuses the DAO cached for this thread, so its rollback leaves next
        // refusing commit.
        assertRefused(next::commitTransaction);
        assertClosedAndDropped(client);
    }

    /**
     * A closed driver client throws IllegalStateException on use; the fresh client returned gives
     * the next check one to compare against.
     */
    private static MongoClient assertClosedAndDropped(MongoClient client) throws Exception {
        try {
            client.getDatabase("shop").listCollectionNames().first();
            fail("the client was not closed");
        } catch (IllegalStateException expected) {
        }
        MongoClient next = MongoCacheFactory.takeMongoClient("main");
        assertNotSame(client, next);
        return next;
    }
}
