/*
 * Gives the transaction aspect two process methods to wrap. processSave fetches this thread's
 * orders and items DAOs on connection main and returns, while processCancel fetches only orders
 * and then throws, so both outcomes are exercised.
 */
package com.ai.ipu.nosql.example.service;

import com.ai.ipu.nosql.mongodb.MongoCacheFactory;

/**
 * 示例服务：process开头的方法由TransactionAspect包围，返回时提交事务，异常时回滚，最后清空本线程的DAO
 *
 */
public class OrderServiceImpl {

	/**
	 * 保存订单，正常返回
	 */
	public String processSave(String orderId) throws Exception {
		MongoCacheFactory.getMongoDao("main", "shop", "orders");
		MongoCacheFactory.getMongoDao("main", "shop", "items");
		return "订单" + orderId + "已保存";
	}

	/**
	 * 取消订单，以异常结束
	 */
	public String processCancel(String orderId) throws Exception {
		MongoCacheFactory.getMongoDao("main", "shop", "orders");
		throw new IllegalArgumentException("订单" + orderId + "不存在");
	}
}
