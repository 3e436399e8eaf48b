/*
 * Drives OrderServiceImpl through a save that returns and a cancel that throws, catching the
 * cancel's exception so that closing every client at the end is still reached.
 */
package com.ai.ipu.nosql.example;

import com.ai.ipu.nosql.example.service.OrderServiceImpl;
import com.ai.ipu.nosql.mongodb.MongoCacheFactory;

/**
 * 示例：调用OrderServiceImpl的两个方法并打印结果，需先启动stubs/中的MongoDB替身
 *
 */
public class ExampleMain {

	public static void main(String[] args) throws Exception {
		OrderServiceImpl service = new OrderServiceImpl();
		System.out.println("返回：" + service.processSave("A001"));
		try {
			service.processCancel("A002");
		} catch (IllegalArgumentException e) {
			System.out.println("异常：" + e.getMessage());
		}
		// 应用停止时关闭所有Mongo连接
		MongoCacheFactory.closeAll();
	}
}
