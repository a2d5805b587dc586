/*
 * Builds a CaptchaClient from a properties file when the web application starts and stores it as
 * the servlet context attribute captchaClient. On shutdown it removes the attribute and closes the
 * memcached pool if one was created.
 */
package cn.melneria.captcha.client;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CaptchaClientContextListener implements ServletContextListener {

	private static final String CONFIG_FILE = "/data/pc-config/passport.properties";  

	private final Log logger = LogFactory.getLog(getClass());

	private SockIOPool sockIOPool;

	private Properties config;

	public void contextInitialized(ServletContextEvent event) {
		// Runs first because every getConfig helper reads this field.
		config = loadConfig();
		CaptchaClient captchaClient = new CaptchaClient();

		boolean passAll = getConfigBoolean("captcha.client.passAll");
		captchaClient.setPassAll(passAll);
		if (!passAll) {
			// The pool and the MemCachedClient below are linked by the shared name "captcha", and
			// all settings must be made before initialize.
			sockIOPool = SockIOPool.getInstance("captcha");
			sockIOPool.setInitConn(getConfigInt("captcha.memcached.initConn"));
			sockIOPool.setMinConn(getConfigInt("captcha.memcached.minConn"));
			sockIOPool.setMaxConn(getConfigInt("captcha.memcached.maxConn"));
			sockIOPool.setMaintSleep(getConfigLong("captcha.memcached.maintSleep"));
			sockIOPool.setNagle(getConfigBoolean("captcha.memcached.nagle"));
			sockIOPool.setSocketTO(getConfigInt("captcha.memcached.socketTO"));
			sockIOPool.setServers(getConfigStringArray("captcha.memcached.servers"));
			sockIOPool.setHashingAlg(getConfigInt("captcha.memcached.hashingAlg"));
			sockIOPool.initialize();

			MemCachedClient cachedClient = new MemCachedClient("captcha");
			// Keys built by CaptchaClient are sent as they are, without URL encoding.
			cachedClient.setSanitizeKeys(false);
			captchaClient.setMemCacheClient(cachedClient);
		}

		event.getServletContext().setAttribute("captchaClient", captchaClient);
	}

	public void contextDestroyed(ServletContextEvent event) {
		event.getServletContext().removeAttribute("captchaClient");
		if (sockIOPool != null) {
			sockIOPool.shutDown();
		}
	}

	Properties loadConfig() {
		Properties props = new Properties();
		InputStream is = null;
		// If the file cannot be read, the error is logged and empty properties are returned, so
		// passAll reads as false and the first getConfigInt throws NumberFormatException.
		try {
			is = new FileInputStream(CONFIG_FILE);
			props.load(is);
		} catch (IOException ex) {
			logger.error(ex.getMessage(), ex);
		} finally {
		        if (is != null) {
	        		try {
					is.close();
				} catch (IOException ex) {
					logger.error(ex.getMessage(), ex);
				}
                        }
		}
		return props;
	}
	
	private int getConfigInt(String key) {
		return Integer.parseInt(config.getProperty(key));
	}

	private long getConfigLong(String key) {
		return Long.parseLong(config.getProperty(key));
	}

	private boolean getConfigBoolean(String key) {
		// Only the exact text true enables a flag, so a missing key or True gives false.
		return "true".equals(config.getProperty(key));
	}

	private String[] getConfigStringArray(String key) {
		// There is no trimming, so "h1:11211, h2:11211" keeps the leading space in the second
		// server name.
		return config.getProperty(key).split(",");
	}

}
