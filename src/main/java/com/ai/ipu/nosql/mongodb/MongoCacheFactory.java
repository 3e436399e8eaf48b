/*
 * Builds MongoDB clients from connection settings and hands out DAO wrappers around them. Clients
 * are shared by all threads in one map keyed by connection name and built on first request. DAOs
 * are cached per thread under a "connName/dbName/tableName" key, and each wraps the shared client
 * for its connection. Commit, rollback and clear act only on the calling thread's DAOs. closeAll
 * closes every shared client, while close only drops one connection's entry from the client map.
 */
package com.ai.ipu.nosql.mongodb;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.nosql.INoSql;
import com.ai.ipu.nosql.config.IpuNoSQLConfig;
import com.ai.ipu.nosql.util.NosqlException;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * mongo对象工厂
 *
 */
public class MongoCacheFactory {
    /**
     * Logger for this class
     */
    protected final static transient ILogger log = IpuLoggerFactory.createLogger(MongoCacheFactory.class);

    /**
     * Defaults are strings because they are passed as fallbacks to getConnectionDefaultAttr and
     * parsed afterwards; in the Mongo driver, zero for idle time, life time, connect timeout and
     * socket timeout means no limit.
     */
    private static final String DEFAULT_AUTH_MECHANISM = "SCRAM-SHA-1";
    private static final String DEFAULT_CONNECTIONS_PER_HOST = "100";
    private static final String DEFAULT_THREAD_BLOCK_FOR_CONNECTION = "5";
    private static final String DEFAULT_MAX_WAIT_TIME = "120000";
    private static final String DEFAULT_MAX_CONNECTION_IDLE_TIME = "0";
    private static final String DEFAULT_MAX_CONNECTION_LIFE_TIME = "0";
    private static final String DEFAULT_CONNECT_TIMEOUT = "0";
    private static final String DEFAULT_SOCKET_TIMEOUT = "0";
    private static final String DEFAULT_CURSOR_FINALIZER_ENABLED = "true";
    public static final String DEFAULT_READ_PREFERENCE = "primary";
    /**
     * One client per connection name, visible to every thread; entries are added only under the
     * class lock.
     */
    private static final ConcurrentMap<String, MongoClient> clientsMap = new ConcurrentHashMap<String, MongoClient>();
    
    /**
     * Each thread gets its own plain HashMap on first get(), so DAO lookups need no locking and
     * the map is never null.
     */
    private static ThreadLocal<Map<String, INoSql>> daosThreadLocal = new ThreadLocal<Map<String, INoSql>>() {
        protected Map<String, INoSql> initialValue() {
            return new HashMap<String, INoSql>();
        }
    };

    /**
     * 获取Mongo的DAO
     *
     * @param connName         连接名
     * @param dbName     Mongo数据库名称
     * @param tableName  Mongo数据库的表名
     * @return INoSql 基于MongoDB封装的DAO对象
     * @throws Exception 获取Mongo的DAO对象异常
     */
    @SuppressWarnings("resource")
    public static INoSql getMongoDao(String connName,String dbName, String tableName) throws Exception {
        StringBuffer key = new StringBuffer();
        key.append(connName).append("/").append(dbName).append("/").append(tableName);
        // The DAO map is per thread, so the class-wide lock here mainly orders DAO construction
        // with client creation; takeMongoClient re-enters the same monitor without blocking.
        if (!daosThreadLocal.get().containsKey(key.toString())) {
            synchronized (MongoCacheFactory.class) {
                if (!daosThreadLocal.get().containsKey(key.toString())) {
                    // takeMongoClient runs before the put, so if client creation throws, no DAO is
                    // cached and the next call retries.
                    daosThreadLocal.get().put(key.toString(), new MongoCache(connName,dbName, tableName,takeMongoClient(connName)));
                }
            }
        }
        // Later calls on the same thread with the same three names return this same instance.
        return daosThreadLocal.get().get(key.toString());
    }

    /**
     * 获取连接名对应的Mongo客户端，不存在时创建并缓存
     *
     * @param connName   连接名
     * @return MongoClient
     */
    public static MongoClient takeMongoClient(String connName) throws Exception {
        // Double-checked: the lock is taken only on a miss, and ConcurrentHashMap makes the
        // unlocked containsKey see completed puts.
        if (!clientsMap.containsKey(connName)){
            synchronized (MongoCacheFactory.class){
                if (!clientsMap.containsKey(connName)){
                    // If createNewClient throws, nothing is stored, so a bad configuration fails
                    // on every call instead of caching a broken client.
                    clientsMap.put(connName, createNewClient(connName));
                }
            }
        }
        return clientsMap.get(connName);
    }

    /**
     * 从缓存中移除Mongo连接
     *
     * @param dbName     Mongo数据库名称
     * @param tableName  Mongo数据库的表名
     */
    public static void close(String connName, String dbName, String tableName) {
        // dbName and tableName play no part; only the connection name selects the entry.
        if (clientsMap == null || clientsMap.size() == 0) {
            return;
        }
            
        // The removed client is not closed here; the next takeMongoClient for this name builds a
        // new one, while DAOs already cached in threads were built with the old client.
        clientsMap.remove(connName);
    }

    /**
     * 关闭所有的Mongo连接
     */
    public static void closeAll() {
        // With no clients, only the calling thread's DAOs are cleared.
        if (clientsMap == null || clientsMap.size() == 0) { 
            clearAll();
            return;
        }
         
        // Closing affects DAOs cached by other threads too, but only the calling thread's DAO map
        // is emptied below.
        for (MongoClient mongoClient : clientsMap.values()) {
            mongoClient.close();
        }
        
        clientsMap.clear();
        
        if (daosThreadLocal.get() == null) {
            return;
        }
        
        daosThreadLocal.get().clear();
        
    }

    /**
     * 清空当前线程的所有MongoDB缓存，Mongo连接保持打开供其他线程使用
     */
    public static void clearAll() {
        // Other threads' DAO maps are untouched.
        daosThreadLocal.get().clear();
    }

    /**
     * 提交Mongo事务
     *
     * @param dbName     Mongo数据库名称
     * @param tableName  Mongo数据库的表名
     */
    public static void commit(String connName, String dbName, String tableName) throws Exception {
        if (daosThreadLocal.get() == null) {
            return;
        }
        // Same key format as getMongoDao, so only a DAO this thread created with the identical
        // three names is found; otherwise nothing happens.
        StringBuffer key = new StringBuffer();
        key.append(connName).append("/").append(dbName).append("/").append(tableName);
        INoSql noSql = daosThreadLocal.get().get(key.toString());
        if (noSql != null) {
            noSql.commitTransaction();
        }
    }

    /**
     * 提交所有的Mongo事务
     */
    public static void commitAll() throws Exception {
        if (daosThreadLocal.get() == null) {
            return;
        }
        // An exception stops the loop, leaving the remaining DAOs uncommitted.
        for (INoSql dao : daosThreadLocal.get().values()) {
            dao.commitTransaction();
        }
    }

    /**
     * 回滚Mongo事务
     *
     * @param dbName     Mongo数据库名称
     * @param tableName  Mongo数据库的表名
     */
    public static void rollback(String connName, String dbName, String tableName) throws Exception {
        if (daosThreadLocal.get() == null) {
            return;
        }
        StringBuffer key = new StringBuffer();
        key.append(connName).append("/").append(dbName).append("/").append(tableName);
        // A name triple with no cached DAO on this thread is silently ignored.
        INoSql noSql = daosThreadLocal.get().get(key.toString());
        if (noSql != null) {
            noSql.abortTransaction();
        }
    }

    /**
     * 回滚所有Mongo事务
     */
    public static void rollbackAll() throws Exception {
        if (daosThreadLocal.get() == null) {
            return;
        }
        // As with commitAll, the first failing abort stops the loop.
        for (INoSql dao : daosThreadLocal.get().values()) {
            dao.abortTransaction();
        }
    }

    /**
     * 清空MongoDB缓存
     *  @param dbName     Mongo数据库名称
     * @param tableName  Mongo数据库的表名
     */
    public static void clear(String connName, String dbName, String tableName) throws Exception {
        if (daosThreadLocal.get() == null) {
            return;
        }
        StringBuffer key = new StringBuffer();
        key.append(connName).append("/").append(dbName).append("/").append(tableName);
        // The DAO is only dropped from this thread's map; the shared client stays open.
        if (daosThreadLocal.get().containsKey(key.toString()) ) {
            daosThreadLocal.get().remove(key.toString());
        }
    }

    /**
     * 返回Mongo连接
     *
     * @return MongoClient
     * @throws Exception
     * @param connName
     */
    public static MongoClient createNewClient(String connName) throws Exception {
        // Every server entry needs "ip" and "port"; a missing or non-numeric port makes
        // Integer.parseInt throw before any client exists.
        List<Map<String, String>> clusterList =  IpuNoSQLConfig.getConnectionServers(connName);
        if (null == clusterList || clusterList.isEmpty()) {
            throw new IllegalArgumentException(NosqlException.IPU_NOSQL_SERVER_PROPERTIES_ERR.getDescription());
        }
        List<ServerAddress> addresses = new ArrayList<ServerAddress>();
        for (int i = 0; i < clusterList.size(); i++) {
            Map<String, String> server = clusterList.get(i);
            addresses.add(new ServerAddress(server.get("ip"), Integer.parseInt(server.get("port"))));
        }

        MongoClientOptions.Builder builder = new MongoClientOptions.Builder();
        // Each pool setting falls back to its default; a non-numeric configured value throws
        // NumberFormatException and no client is built.
        builder.connectionsPerHost(Integer.parseInt(IpuNoSQLConfig.getConnectionDefaultAttr(connName, "connectionsPerHost", DEFAULT_CONNECTIONS_PER_HOST))); // 连接池大小,默认为100
        // In the driver, the number of threads that may wait for a connection is
        // connectionsPerHost times this multiplier, so the defaults allow 100 × 5 = 500 waiting
        // threads.
        builder.threadsAllowedToBlockForConnectionMultiplier(Integer.parseInt(IpuNoSQLConfig.getConnectionDefaultAttr(connName, "threadAllowedToBlockForConnectionMultiplier", DEFAULT_THREAD_BLOCK_FOR_CONNECTION))); 
        // The driver reads this as milliseconds, so the default wait is 120000 ms, i.e. two
        // minutes.
        builder.maxWaitTime(Integer.parseInt(IpuNoSQLConfig.getConnectionDefaultAttr(connName, "maxWaitTime", DEFAULT_MAX_WAIT_TIME))); // 等待超时
        builder.maxConnectionIdleTime(Integer.parseInt(IpuNoSQLConfig.getConnectionDefaultAttr(connName, "maxConnectionIdleTime", DEFAULT_MAX_CONNECTION_IDLE_TIME))); // 最大空闲

        builder.maxConnectionLifeTime(Integer.parseInt(IpuNoSQLConfig.getConnectionDefaultAttr(connName, "maxConnectionLifeTime", DEFAULT_MAX_CONNECTION_LIFE_TIME))); // 最大存活
        builder.connectTimeout(Integer.parseInt(IpuNoSQLConfig.getConnectionDefaultAttr(connName, "connectTimeout", DEFAULT_CONNECT_TIMEOUT))); // 链接超时
        builder.socketTimeout(Integer.parseInt(IpuNoSQLConfig.getConnectionDefaultAttr(connName, "socketTimeout", DEFAULT_SOCKET_TIMEOUT))); // 读数据超时
        // parseBoolean yields true only for "true" in any case; any other text disables the
        // finalizer instead of failing.
        builder.cursorFinalizerEnabled(Boolean.parseBoolean(IpuNoSQLConfig.getConnectionDefaultAttr(connName, "cursorFinalizerEnabled", DEFAULT_CURSOR_FINALIZER_ENABLED)));
        String readPreference = IpuNoSQLConfig.getConnectionDefaultAttr(connName, "readPreference", DEFAULT_READ_PREFERENCE);
        // Names are matched case-sensitively, so "Primary" or "SECONDARY" falls to the default
        // branch and is rejected.
        switch (readPreference){
            case "primary":
                builder.readPreference(ReadPreference.primary());
                break;
            case "primaryPreferred":
                builder.readPreference(ReadPreference.primaryPreferred());
                break;
            case "secondary":
                builder.readPreference(ReadPreference.secondary());
                break;
            case "secondaryPreferred":
                builder.readPreference(ReadPreference.secondaryPreferred());
                break;
            case "nearest":
                builder.readPreference(ReadPreference.nearest());
                break;
            default:
                throw new IpuException(NosqlException.IPU_NOSQL_READ_PREFERENCE_ERR.getDescription());
        }
        
        // Options are fixed here and shared by both the credential and the no-credential client
        // paths.
        MongoClientOptions options = builder.build();

        String passwd = IpuNoSQLConfig.getConnectionAttr(connName, "passwd");
        String userName = IpuNoSQLConfig.getConnectionAttr(connName, "userName");

        // Credentials are skipped only when both user name and password are empty; if either one
        // is set, the authenticated path is taken.
        if (StringUtil.isEmpty(passwd) && StringUtil.isEmpty(userName)) {
            return new MongoClient(addresses, options);
        } else {
            String authMechanism = IpuNoSQLConfig.getConnectionDefaultAttr(connName, "authMechanism", DEFAULT_AUTH_MECHANISM);
            // An empty mechanism is rejected explicitly rather than falling through to the
            // unsupported-style error.
            if(StringUtil.isEmpty(authMechanism)) {
                throw new IpuException(NosqlException.IPU_NOSQL_AUTH_MECHANISM_IS_NULL.getDescription());
            }
            switch (authMechanism){
                case "SCRAM-SHA-1":
                    // authSource names the database against which the user is authenticated, and
                    // the password is passed as a char array as MongoCredential requires.
                    return new MongoClient(addresses, MongoCredential.createScramSha1Credential(
                            userName, IpuNoSQLConfig.getConnectionAttr(connName, "authSource"), passwd.toCharArray()), options);
                case "SCRAM-SHA-256":
                    return new MongoClient(addresses, MongoCredential.createScramSha256Credential(
                            userName, IpuNoSQLConfig.getConnectionAttr(connName, "authSource"), passwd.toCharArray()), options);
                default:
                    // Only SCRAM-SHA-1 and SCRAM-SHA-256 are supported; any other mechanism name
                    // fails before a client is created.
                    throw new IpuException(NosqlException.IPU_NOSQL_AUTH_MECHANISM_STYLE_ERR.getDescription());
            }
        }
    }

}
