package com.ai.ipu.nosql.config;

/**
 * The decryptor that the test ipu-nosql.xml names: reverses the data, and puts the key before it
 * when one is given.
 */
public class ReverseDecryptor {

	public String decrypt(String data) {
		return new StringBuilder(data).reverse().toString();
	}

	/**
	 * For example, key k1 with data terces gives k1:secret.
	 */
	public String decrypt(String key, String data) {
		return key + ":" + decrypt(data);
	}
}
