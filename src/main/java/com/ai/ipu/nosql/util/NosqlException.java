/*
 * Lists the NoSQL configuration error cases. Each case carries a fixed Chinese description that
 * getDescription returns, and the test matches thrown messages against these descriptions.
 */
package com.ai.ipu.nosql.util;

/**
 * NoSQL异常信息
 *
 */
public enum NosqlException {
	IPU_NOSQL_DECRYPTED_CLASS_IS_NULL("解密类decryptedClass未配置"),
	IPU_NOSQL_DECRYPTED_METHOD_IS_NULL("解密方法decryptedMethod未配置"),
	IPU_NOSQL_ENCRYPTED_PASSWD_STYLE_ERR("加密密码格式错误，应为'@算法@加密数据'"),
	IPU_NOSQL_SERVER_PROPERTIES_ERR("服务器地址未配置"),
	IPU_NOSQL_READ_PREFERENCE_ERR("readPreference配置错误"),
	IPU_NOSQL_AUTH_MECHANISM_IS_NULL("认证方式authMechanism为空"),
	IPU_NOSQL_AUTH_MECHANISM_STYLE_ERR("认证方式authMechanism配置错误");

	private final String description;

	NosqlException(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
