package com.ai.ipu.nosql.aspect;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.nosql.mongodb.MongoCacheFactory;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * mongo 事务一致性处理
 *
 */
@Aspect
public class TransactionAspect {

	protected transient ILogger log = IpuLoggerFactory.createLogger(TransactionAspect.class);

	final static String executionService = "execution(* com.ai..service..*Impl.process*(..))";

	@Pointcut(executionService)
	private void serviceTransaction() {
	}

	@Around("serviceTransaction()")
	public Object aroundMethod(ProceedingJoinPoint jp) throws Throwable {
		Object result = null;
		try {
			result = jp.proceed();
			// Timing starts only after the service returns, so the logged figure covers commitAll
			// alone, not the business method.
			long start = System.currentTimeMillis();
			MongoCacheFactory.commitAll();
			log.debug("提交mongo数据库连接耗时：" + (System.currentTimeMillis() - start));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			log.debug("mongo数据库全量回滚");
			// 任意异常都进行全量数据库回滚
			MongoCacheFactory.rollbackAll();
			throw e;
		} finally {
			log.debug("mongo数据库切面控制完成");
			// Runs on every path, success or failure, after commit or rollback has finished; only this
			// thread's DAOs are dropped, as other threads may still be using the shared clients.
			MongoCacheFactory.clearAll();
		}
		return result;
	}
}
