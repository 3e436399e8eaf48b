/*
 * Checks three things in IpuNoSQLConfig: its static lookups against named connections of the test
 * configuration, its decryption of '@'-prefixed passwords through ReverseDecryptor, and the errors
 * its private decryptPasswd raises. The first two tests read settings by connection name only. The
 * third calls decryptPasswd by reflection with hand-built settings, so the broken cases need no
 * configuration entry.
 */
package com.ai.ipu.nosql.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.nosql.util.NosqlException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IpuNoSQLConfigTest {

	@Test
	public void lookups() throws Exception {
		assertEquals("mongodb", IpuNoSQLConfig.getConnectionType("main"));
		assertEquals("redis", IpuNoSQLConfig.getConnectionType("noServers"));
		// An unknown connection name gives null rather than an exception.
		assertNull(IpuNoSQLConfig.getConnectionType("unknown"));
		assertEquals("secondaryPreferred", IpuNoSQLConfig.getConnectionAttr("main", "readPreference"));
		// noServers has no readPreference, so the supplied default comes back.
		assertEquals("primary", IpuNoSQLConfig.getConnectionDefaultAttr("noServers", "readPreference", "primary"));
		assertEquals("27017", IpuNoSQLConfig.getConnectionServers("main").get(0).get("port"));
		assertTrue(IpuNoSQLConfig.getConnectionServers("noServers").isEmpty());
		assertTrue(IpuNoSQLConfig.needTranscation("main"));
		assertFalse(IpuNoSQLConfig.needTranscation("noServers"));
		// Of the names checked here, only main needs a transaction.
		assertFalse(IpuNoSQLConfig.needTranscation("secure"));
		// a password without '@' is taken as it is
		assertEquals("plain", IpuNoSQLConfig.getConnectionAttr("badAuthMechanism", "passwd"));
		assertFalse(IpuNoSQLConfig.isDecrypted("badAuthMechanism"));
		assertNull(IpuNoSQLConfig.getConnectionAttr("main", "passwd"));
	}

	@Test
	public void decryptsEncryptedPasswd() throws Exception {
		// secure names a key, so the two-argument decrypt runs and puts k1 before the reversed
		// data; keyless goes through the one-argument form and gets the data alone.
		assertEquals("k1:secret", IpuNoSQLConfig.getConnectionAttr("secure", "passwd"));
		assertTrue(IpuNoSQLConfig.isDecrypted("secure"));
		assertEquals("secret", IpuNoSQLConfig.getConnectionAttr("keyless", "passwd"));
		assertTrue(IpuNoSQLConfig.isDecrypted("keyless"));
	}

	@Test
	public void rejectsIncompleteDecryptSettings() throws Exception {
		assertDecryptFails(NosqlException.IPU_NOSQL_DECRYPTED_CLASS_IS_NULL, "@REV@x", null, "decrypt");
		assertDecryptFails(NosqlException.IPU_NOSQL_DECRYPTED_METHOD_IS_NULL, "@REV@x", ReverseDecryptor.class.getName(), null);
		assertDecryptFails(NosqlException.IPU_NOSQL_ENCRYPTED_PASSWD_STYLE_ERR, "@@x", ReverseDecryptor.class.getName(), "decrypt");
		assertDecryptFails(NosqlException.IPU_NOSQL_ENCRYPTED_PASSWD_STYLE_ERR, "@REVx", ReverseDecryptor.class.getName(), "decrypt");
	}

	private static void assertDecryptFails(NosqlException expected, String passwd, String decryptedClass, String decryptedMethod) throws Exception {
		Map<String, String> configAttr = new HashMap<String, String>();
		configAttr.put("encryptedPasswd", passwd);
		// HashMap accepts null values, which here stand for a decrypt setting that is not
		// configured.
		configAttr.put("decryptedClass", decryptedClass);
		configAttr.put("decryptedMethod", decryptedMethod);
		Method decryptPasswd = IpuNoSQLConfig.class.getDeclaredMethod("decryptPasswd", String.class, Map.class);
		decryptPasswd.setAccessible(true);
		try {
			// decryptPasswd is static, hence the null receiver.
			decryptPasswd.invoke(null, "broken", configAttr);
			// This AssertionError is not an InvocationTargetException, so it escapes the catch
			// below and fails the test.
			throw new AssertionError("no exception for " + passwd);
		} catch (InvocationTargetException e) {
			// Reflection wraps whatever decryptPasswd throws, so the cause carries the
			// description.
			assertEquals(expected.getDescription(), e.getCause().getMessage());
		}
	}
}
