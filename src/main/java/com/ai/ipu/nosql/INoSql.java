package com.ai.ipu.nosql;

/**
 * NoSQL的DAO对象
 *
 */
public interface INoSql {

	/**
	 * 提交事务
	 */
	void commitTransaction();

	/**
	 * 回滚事务
	 */
	void abortTransaction();
}
