/*
 * Tests a captcha client by starting its servlet context listener against a memcached process
 * launched on a free local port. Each test seeds captcha values straight into memcached, then
 * checks the integer code that each check or verify call returns and which cookies it expires. The
 * listener reads the shipped properties with the server list and pass-all flag overridden, and
 * publishes the client as a context attribute. After each test the listener is destroyed.
 */
package cn.melneria.captcha.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.whalin.MemCached.SockIOPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * Runs the listener as a servlet container would, against a memcached server of its own.
 */
public class CaptchaClientTest {

	private static Process memcached;

	/**
	 * Chosen once per class and written into every test's server list.
	 */
	private static int port;

	private MockServletContext context;

	private CaptchaClientContextListener listener;

	/**
	 * JUnit 4 builds a fresh instance per test, so cookies collected here never carry over between
	 * tests.
	 */
	private final MockHttpServletResponse response = new MockHttpServletResponse();

	@BeforeClass
	public static void startMemcached() throws Exception {
		// Port 0 makes the OS pick a free port; the socket is closed so memcached can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		memcached = new ProcessBuilder("memcached", "-u", "nobody", "-l", "127.0.0.1", "-p", String.valueOf(port)).inheritIO().start();
		// Polls by connecting until memcached accepts: after 100 failed tries, 50 ms apart (about
		// five seconds), the next connection error is rethrown.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException ex) {
				if (i == 100) throw ex;
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopMemcached() {
		memcached.destroy();
	}

	// starts the listener with the shipped settings, pointed at the test's memcached
	private CaptchaClient start(final String passAll) {
		// loadConfig is overridden in an anonymous subclass, so this test must share the
		// listener's package.
		listener = new CaptchaClientContextListener() {
			@Override
			Properties loadConfig() {
				Properties props = new Properties();
				try (FileInputStream in = new FileInputStream("conf/passport.properties")) {
					props.load(in);
				} catch (IOException ex) {
					throw new IllegalStateException(ex);
				}
				props.setProperty("captcha.client.passAll", passAll);
				props.setProperty("captcha.memcached.servers", "127.0.0.1:" + port);
				return props;
			}
		};
		context = new MockServletContext();
		listener.contextInitialized(new ServletContextEvent(context));
		return (CaptchaClient) context.getAttribute("captchaClient");
	}

	// every test ends as the container stops: the client is withdrawn and the pool shut down
	@After
	public void stop() {
		listener.contextDestroyed(new ServletContextEvent(context));
		assertNull(context.getAttribute("captchaClient"));
		assertFalse(SockIOPool.getInstance("captcha").isInitialized());
	}

	private static MockHttpServletRequest request(String cookie, String value) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// assertExpired expects the expired cookie's domain to be pcauto.com.cn for this host.
		request.addHeader("Host", "passport.pcauto.com.cn");
		request.setCookies(new Cookie(cookie, value));
		return request;
	}

	private void assertExpired(String cookie) {
		Cookie c = response.getCookie(cookie);
		assertEquals(0, c.getMaxAge());
		assertEquals("/", c.getPath());
		assertEquals("pcauto.com.cn", c.getDomain());
	}

	@Test
	public void textCaptchaIsCheckedThenUsedUp() {
		CaptchaClient client = start("false");
		client.getMemCachedClient().set("captcha-t1", "AbCd");
		// As these asserts show, a wrong answer gives 3 and a right one 0, and case is ignored:
		// "abcd" matches the stored "AbCd".
		assertEquals(3, client.checkCaptcha(request("captcha", "t1"), response, "x"));
		assertEquals(0, client.checkCaptcha(request("captcha", "t1"), response, "abcd"));
		// checkCaptcha leaves the entry in place and sets no cookie, so the next verify can still
		// pass.
		assertEquals(0, response.getCookies().length);
		assertEquals(0, client.verify(request("captcha", "t1"), response, "abcd"));
		assertExpired("captcha");
		// The successful verify removed the entry, so the same token now gives 2.
		assertEquals(2, client.verify(request("captcha", "t1"), response, "abcd"));

		client.getMemCachedClient().set("captcha-t2", "AbCd");
		assertEquals(3, client.verify(request("captcha", "t2"), response, "x"));
		// A failed verify also used up the entry: even the exact answer now gives 2.
		assertEquals(2, client.checkCaptcha(request("captcha", "t2"), response, "AbCd"));
		// A request with no captcha cookie gives 1.
		assertEquals(1, client.verify(new MockHttpServletRequest(), response, "AbCd"));
	}

	@Test
	public void pointCaptchaIsDeletedOnlyWhenTrueAndVerified() {
		CaptchaClient client = start("false");
		// The memcached key uses the prefix "point-captch-", while the cookie is named
		// "pointCaptch".
		client.getMemCachedClient().set("point-captch-p1", "true");
		assertEquals(0, client.checkPointCaptcha(request("pointCaptch", "p1"), response));
		assertEquals(0, response.getCookies().length);
		assertEquals(0, client.verifyPointCaptcha(request("pointCaptch", "p1"), response));
		assertExpired("pointCaptch");
		assertEquals(2, client.checkPointCaptcha(request("pointCaptch", "p1"), response));

		client.getMemCachedClient().set("point-captch-p2", "false");
		assertEquals(3, client.verifyPointCaptcha(request("pointCaptch", "p2"), response));
		// A stored "false" gives 3 without removing the entry, so a later check still sees it.
		assertEquals(3, client.checkPointCaptcha(request("pointCaptch", "p2"), response));
		client.getMemCachedClient().set("point-captch-p3", "odd");
		// Any value other than "true" or "false" gives 4.
		assertEquals(4, client.checkPointCaptcha(request("pointCaptch", "p3"), response));
	}

	@Test
	public void slideCaptchaIsDeletedWhenTrue() {
		CaptchaClient client = start("false");
		// Stored as a Boolean object, whereas the string "false" below gives 3.
		client.getMemCachedClient().set("slidecaptcha-s1", Boolean.TRUE);
		assertEquals(0, client.verifySlideCaptcha(request("slidecaptcha", "s1"), response));
		assertExpired("slidecaptcha");
		assertEquals(2, client.verifySlideCaptcha(request("slidecaptcha", "s1"), response));
		client.getMemCachedClient().set("slidecaptcha-s2", "false");
		assertEquals(3, client.verifySlideCaptcha(request("slidecaptcha", "s2"), response));
	}

	@Test
	public void passAllMakesNoPoolAndPassesEveryCall() {
		// With pass-all set, no memcached client or pool is created, and every call returns 0 even
		// without a cookie.
		CaptchaClient client = start("true");
		assertNull(client.getMemCachedClient());
		assertFalse(SockIOPool.getInstance("captcha").isInitialized());
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertEquals(0, client.verify(request, response, "x"));
		assertEquals(0, client.checkCaptcha(request, response, "x"));
		assertEquals(0, client.verifyPointCaptcha(request, response));
		assertEquals(0, client.checkPointCaptcha(request, response));
		assertEquals(0, client.verifySlideCaptcha(request, response));
	}
}
