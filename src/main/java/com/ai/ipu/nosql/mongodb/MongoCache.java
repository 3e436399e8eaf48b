/*
 * Wraps one optional MongoDB client session so that a DAO's work on a connection can run in a
 * transaction. The constructor opens the session and starts the transaction only when the
 * connection's configuration asks for one. Either commitTransaction or abortTransaction then ends
 * it and closes the session; without a session both do nothing.
 */
package com.ai.ipu.nosql.mongodb;

import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.config.IpuNoSQLConfig;
import com.mongodb.MongoClient;
import com.mongodb.client.ClientSession;

/**
 * 基于MongoDB封装的DAO对象
 *
 */
public class MongoCache implements INoSql {

    /**
     * 连接需要事务时的会话，否则为null
     */
    private ClientSession session;

    /**
     * @param connName   连接名
     * @param dbName     Mongo数据库名称
     * @param tableName  Mongo数据库的表名
     * @param client     连接名对应的Mongo客户端
     */
    public MongoCache(String connName, String dbName, String tableName, MongoClient client) {
        if (IpuNoSQLConfig.needTranscation(connName)) {
            session = client.startSession();
            session.startTransaction();
        }
    }

    public void commitTransaction() {
        if (session != null) {
            try {
                session.commitTransaction();
            } finally {
                // The field keeps the closed session, so a second end call still reaches the
                // driver, which throws IllegalStateException.
                session.close();
            }
        }
    }

    public void abortTransaction() {
        if (session != null) {
            try {
                session.abortTransaction();
            } finally {
                session.close();
            }
        }
    }
}
