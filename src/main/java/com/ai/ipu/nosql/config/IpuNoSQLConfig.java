/*
 * Loads the ipu-nosql.xml classpath resource once and turns it into one lookup entry per
 * connection, keyed by connection name. The private constructor is reached only through the
 * synchronized getInstance, and every static getter goes through getInstance, so the first getter
 * call triggers parsing. For each connection the constructor builds a map of name, type,
 * attributes and servers. It also records, in two static maps, whether the connection needs
 * transactions and whether its password was decrypted. If parsing throws, the instance stays null
 * and the next call parses again.
 */
package com.ai.ipu.nosql.config;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.nosql.util.NosqlException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpuNoSQLConfig {
	
	protected final static transient ILogger log = IpuLoggerFactory.createLogger(IpuNoSQLConfig.class);

	/**
	 * 缓存事务控制
	 */
	private static Map<String,Boolean> needTranscations = new HashMap<String, Boolean>();
	/**
	 * 缓存解密修改
	 */
    private static Map<String, Boolean> decryptPasswds = new HashMap<String, Boolean>();

	private static final String DATABASE_CONFIG_FILE = "ipu-nosql.xml";
	private static final String ROOT_PATH = "connections";
	private static final String CONFIG_PATH = "connection";
	private static final String CONFIG_PATH_ATTR = "connection_attr";
	private static final String SERVERS_PATH = "servers";
	private static final String CONFIG_ATTR = "config_attr";
	private static final String SERVER_ATTR = "server_attr";
	private static final String CONN_NAME = "conn_name";
	private static final String CONN_TYPE = "conn_type";
	private static final String CONN_SERVER = "conn_server";
	private static final String CONN_ATTR = "conn_attr";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_TYPE = "type";

	private static IpuNoSQLConfig config = null;
	/**
	 * Maps a connection name to an entry map under the keys conn_name, conn_type, conn_attr (a
	 * name-to-value map) and conn_server (a list of server attribute maps).
	 */
	private Map<String, Object> connectionsMap;

	@SuppressWarnings("unchecked")
	private IpuNoSQLConfig() throws Exception {
		Dom4jHelper dh = new Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(DATABASE_CONFIG_FILE));
		Map<String, ?> originData = dh.getAll();
		List<Map<String, Object>> configs = (List<Map<String, Object>>) originData.get(ROOT_PATH);
		connectionsMap = new HashMap<String, Object>();
		// Each element of the "connections" list describes one connection: its own attributes sit
		// under connection_attr and its child elements sit under connection.
		for (Map<String, Object> config : configs) {
			Map<String, Object> dbMap = new HashMap<String, Object>();
			List<Map<String, String>> dbServer = new ArrayList<Map<String, String>>();
			Map<String, String> configAttr = new HashMap<String, String>();
			Map<String, String> dbAttrMap = (Map<String, String>) config.get(CONFIG_PATH_ATTR);
			List<Map<String, Object>> dbList = (List<Map<String, Object>>) config.get(CONFIG_PATH);
			// A child element is either a config_attr name/value pair or a servers group. Children
			// that are neither are ignored.
			for (Map<String, Object> map : dbList) {
				if (map.get(CONFIG_ATTR) != null) {
					Map<String, String> configValue = (Map<String, String>) map.get(CONFIG_ATTR);
					// If an attribute name repeats, the later value overwrites the earlier one.
					configAttr.put(configValue.get(ATTR_NAME), configValue.get(ATTR_VALUE));
				} else if (map.get(SERVERS_PATH) != null) {
					List<Map<String, Object>> serverList = (List<Map<String, Object>>) map.get(SERVERS_PATH);
					for (Map<String, Object> server : serverList) {
						dbServer.add((Map<String, String>) server.get(SERVER_ATTR));
					}
				}
			}
			
			// All maps use the name attribute as their key, so a repeated connection name replaces
			// the earlier entry.
			dbMap.put(CONN_NAME, dbAttrMap.get(ATTR_NAME));
			dbMap.put(CONN_TYPE, dbAttrMap.get(ATTR_TYPE));
			dbMap.put(CONN_ATTR, configAttr);
			dbMap.put(CONN_SERVER, dbServer);

			// Boolean.valueOf is true only for "true" in any letter case, so a missing
			// needTranscation attribute counts as false.
			needTranscations.put(dbAttrMap.get(ATTR_NAME), Boolean.valueOf(configAttr.get("needTranscation")));
			// When the result is non-empty it becomes the passwd attribute. An encryptedPasswd
			// that does not start with '@' is copied through unchanged. When both userName and
			// encryptedPasswd are empty, null comes back and any configured passwd is kept.
			String passwd = decryptPasswd(dbAttrMap.get(ATTR_NAME),configAttr);
			if(!StringUtil.isEmpty(passwd)) {
				configAttr.put("passwd", passwd);
			}
			
			connectionsMap.put(dbAttrMap.get(ATTR_NAME), dbMap);
		}
	}

	/**
	 * Lazy init, synchronized so that only the first caller parses the file and writes the shared
	 * static maps.
	 */
	protected static synchronized IpuNoSQLConfig getInstance() throws Exception {
		if (config == null) {
			config = new IpuNoSQLConfig();
		}
		return config;
	}

	public Map<String, Object> getConnectionMap() {
		return connectionsMap;
	}

    public Map<String, Boolean> getTranscationMap() {
		return needTranscations;
	}

    public Map<String, Boolean> getDecryptMap() {
		return decryptPasswds;
	}
	
	public static Map<String, Object> getConnectionEntity(String connName) throws Exception {
		// Returns null for an unknown name. getConnectionServers and getConnectionAttr then throw
		// NullPointerException, whereas getConnectionType checks for this and returns null.
		return (Map<String, Object>) getInstance().getConnectionMap().get(connName);
	}
	
	public static List<Map<String, String>> getConnectionServers(String connName) throws Exception {
		return (List<Map<String, String>>) getConnectionEntity(connName).get(CONN_SERVER);
	}

	public static String getConnectionAttr(String connName, String attrName) throws Exception {
		return ((Map<String, String>) getConnectionEntity(connName).get(CONN_ATTR)).get(attrName);
	}
	
	public static String getConnectionDefaultAttr(String connName, String attrName, String defaultValue) throws Exception {
		String value = getConnectionAttr(connName, attrName);
		// The default is used only when the attribute is absent; any value that is present is
		// returned as is.
		return value == null ? defaultValue : value;
	}

	public static String getConnectionType(String connName) throws Exception {
		Object cache = getInstance().getConnectionMap().get(connName);
		if (cache == null) {
			return null;
		}
		return (String) ((Map<String, Object>) cache).get(CONN_TYPE);
	}
	
	public static Boolean needTranscation(String connName){
		Boolean result = false;
        try {
			// Yields null, not false, for an unknown connection name. The initial false survives
			// only when getInstance throws.
			result = getInstance().getTranscationMap().get(connName);
		} catch (Exception e) {
			log.error("Exception is {}", e);
		}
		return result;
	}

    public static Boolean isDecrypted(String connName){
        Boolean result = false;
        try {
            // Like needTranscation: yields null for an unknown name and false only when loading
            // the configuration fails.
            result = getInstance().getDecryptMap().get(connName);
        } catch (Exception e) {
            log.error("Exception is {}", e);
        }
        return result;
    }

	/**
	 * 密码可配置为不加密和加密两种方式<br>
	 * encryptedPasswd 不以'@'开头时，原样返回<br>
     * '@算法@加密数据'为加密时，解析@@中的算法，然后进行反射调用decryptedClass类decryptedMethod方法进行解密，
     * 配置了decryptedKey时将其作为第一个参数传入<br>
     * 用户名和密码都为空时返回null
	 */
	private static String decryptPasswd(String connName, Map<String, String> configAttr) throws Exception {
		String passwd = configAttr.get("encryptedPasswd");
		String userName = configAttr.get("userName");
		// Every parsed connection first gets a false entry. The entry flips to true only after the
		// "@alg@data" format has passed validation.
		decryptPasswds.put(connName, false);
        // The body runs unless both values are empty. With a userName but no encryptedPasswd, the
        // method returns that empty passwd at the end.
        if (!(StringUtil.isEmpty(passwd) && StringUtil.isEmpty(userName))) {
			// 是否加密
			if(!StringUtil.isEmpty(passwd) && passwd.startsWith("@")) {
				// 解密类
				String decryptedClass = configAttr.get("decryptedClass");
				if(StringUtil.isEmpty(decryptedClass)) {
					throw new IpuException(NosqlException.IPU_NOSQL_DECRYPTED_CLASS_IS_NULL.getDescription());
				}
				// 解密方法
				String decryptedMethod = configAttr.get("decryptedMethod");
				if(StringUtil.isEmpty(decryptedMethod)) {
					throw new IpuException(NosqlException.IPU_NOSQL_DECRYPTED_METHOD_IS_NULL.getDescription());
				}

				// For "@alg@data", endIdx is 4, the algorithm is "alg" and the data is "data". A
				// value with no second '@' gives -1, and "@@data" gives 1; both are rejected as
				// malformed.
				int endIdx = passwd.indexOf("@", 1);
				if(endIdx <= 1) {
					throw new IpuException(NosqlException.IPU_NOSQL_ENCRYPTED_PASSWD_STYLE_ERR.getDescription());
				}
                decryptPasswds.put(connName, true);
				// 解密算法
				String encryptedAlgorithm = passwd.substring(1,endIdx);
				// 解密数据
				passwd = passwd.substring(endIdx+1);

				log.debug("正在解密加密密码");
				log.debug("解密类："+decryptedClass);
				log.debug("解密方法："+decryptedMethod);
				// The algorithm name is only logged; it is not passed to the decryption method.
				log.debug("解密算法："+encryptedAlgorithm);
				
				// 解密秘钥
				String encryptedKey = configAttr.get("decryptedKey");
                Object obj = ReflectUtil.newInstance(decryptedClass);
                String[] param;
				// The decryption method gets the data alone, or the key followed by the data when
				// decryptedKey is set.
				if(StringUtil.isEmpty(encryptedKey)) {
					param = new String[1];
					param[0] = passwd;
				} else {
					param = new String[2];
					param[0] = encryptedKey;
					param[1] = passwd;
				}
				Object result = ReflectUtil.invokeMethod(obj, decryptedMethod, param);
                // A null result leaves passwd holding the data with its "@alg@" prefix removed.
                if (result != null) {
                    passwd = result.toString();
                }
			}
		} else {
			log.debug("用户、密码为空，不需要解密密码");
			return null;
		}
		return passwd;
		
	}
}
