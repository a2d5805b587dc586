/*
 * Checks captcha answers for servlet requests: the captcha id comes from a request cookie, and the
 * stored value is looked up in memcached under a key built from that id. The verify methods are
 * one-shot, because they expire the cookie on the response and delete the cache entry on success,
 * while the check methods leave both in place. Each entry point returns 0 to pass, 1 for no
 * cookie, 2 for no cache entry, 3 for a wrong or false answer and 4 for an unrecognised stored
 * value, and passAll turns every call into 0 before the cache is touched.
 */
package cn.melneria.captcha.client;

import com.whalin.MemCached.MemCachedClient;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CaptchaClient {
	
	/**
	 * Stays null when passAll is on, which is harmless because every public check returns before
	 * using it.
	 */
	private MemCachedClient cachedClient;
	
	private boolean passAll;
	
	/**
	 * Messages indexed by return codes 0 to 3; code 4 has no entry.
	 */
	public static String[] RESULT = {"OK", "Cookie not exist!", "Key not found in cache!", "Answer is not same!"};
	
	public static final String SLIDE_COOKIE = "slidecaptcha";

	/**
	 * Joined to the cookie value with a hyphen, so cookie value abc gives key slidecaptcha-abc.
	 */
	public static final String SLIDE_MCKEY = "slidecaptcha";

	public void setMemCacheClient(MemCachedClient cachedClient) {
		this.cachedClient = cachedClient;
	}

	public void setPassAll(boolean passAll) {
		this.passAll = passAll;
	}

	public MemCachedClient getMemCachedClient() {
		return cachedClient;
	}
	
	public int verify(HttpServletRequest request, HttpServletResponse response, String answer) {
		if(passAll) return 0;
		String captcha = getCaptchaCookie(request, response, true);
		if (captcha == null){
			return 1; //no cookie exist
		}
		String key = "captcha-" + captcha;
		String sec = (String)cachedClient.get(key);
		if (sec == null){
			return 2; //value not exist in memcached
		}
		// The entry is removed before the comparison, so a wrong answer still uses up the captcha
		// and a retry gets code 2.
		cachedClient.delete(key);
		// A null answer compares false here and gives code 3.
		if(!sec.equalsIgnoreCase(answer)){
			return 3; //wrong answer
		}
		return 0;
		
	}
	public int verifyPointCaptcha(HttpServletRequest request, HttpServletResponse response) {
		if(passAll) return 0;
		String captcha = getPointCaptchaCookie(request, response, true);
		if (captcha == null){
			return 1; //no cookie exist
		}
		
		String key = "point-captch-" + captcha;
		String sec = (String)cachedClient.get(key);
		if (sec == null){
			return 2; //value not exist in memcached
		} 
		// A "false" entry is left in the cache, so repeated calls keep returning 3; only a "true"
		// entry is deleted.
		if(sec.equalsIgnoreCase("false")){
			return 3;	//验证错误
		}else if(sec.equalsIgnoreCase("true")){
			cachedClient.delete(key);
			return 0;	//验证成功
		}else{
			return 4; 	//未知错误
		}
	}
	
	
	
	public int verifySlideCaptcha(HttpServletRequest request, HttpServletResponse response) {
		if(passAll) return 0;
		String captcha = getSlideCaptchaCookie(request, response, true);
		if (captcha == null){
			return 1; //no cookie exist
		}
		
		String key = SLIDE_MCKEY + "-" + captcha;
		// Read as Object and compared through toString, so the stored value need not be a String.
		Object sec = cachedClient.get(key);
		if (sec == null ){
			return 2; //value not exist in memcached
		} 
		if (sec.toString().equalsIgnoreCase("false")){
			return 3;	//验证失败
		}else if(sec.toString().equalsIgnoreCase("true")){
			cachedClient.delete(key);
			return 0;	//验证成功
		}else{
			return 4; 	//未知错误
		}
		
	}

	
	/**
	 * Passes false for cookie removal and never deletes the entry, so it can run any number of
	 * times before the final verifyPointCaptcha.
	 */
	public int checkPointCaptcha(HttpServletRequest request, HttpServletResponse response) {
		if(passAll) return 0;
		String captcha = getPointCaptchaCookie(request, response, false);
		if (captcha == null){
			return 1; //no cookie exist
		}
		
		String key = "point-captch-" + captcha;
		String sec = (String)cachedClient.get(key);
		if (sec == null){
			return 2; //value not exist in memcached
		} 
		if(sec.equalsIgnoreCase("false")){
			return 3;	//验证错误
		}else if(sec.equalsIgnoreCase("true")){
			return 0;	//验证成功
		}else{
			return 4; 	//未知错误
		}
		
	}
	
	public int checkCaptcha(HttpServletRequest request, HttpServletResponse response, String answer) {
		if(passAll) return 0;
		String captcha = getCaptchaCookie(request, response, false);
		if (captcha == null){
			return 1; //no cookie exist
		}
		String key = "captcha-" + captcha;
		String sec = (String)cachedClient.get(key);
		if (sec == null){
			return 2; //value not exist in memcached
		}
		if(!sec.equalsIgnoreCase(answer)){
			return 3; //wrong answer
		}
		return 0;
		
	}

	private static String getCaptchaCookie(HttpServletRequest request, HttpServletResponse response, boolean isRemoveCookie){
		Cookie[] cookies = request.getCookies();
		if(cookies!=null){
			for(int i=0;i<cookies.length;i++){
				Cookie c = cookies[i];
				if(c.getName().equals("captcha")){
					String value=c.getValue();
					if(isRemoveCookie){
						// reduce the host to its root domain so the expired cookie replaces the shared one
						String rootDomain = request.getHeader("host").replaceFirst(".+?\\.(pc.+?)\\.com\\.cn$", "$1.com.cn");
						// A new cookie is built because the browser only replaces a cookie whose
						// name, domain and path match, and max age 0 tells it to delete the
						// cookie.
						c= new Cookie(c.getName(), "");
						c.setDomain(rootDomain);
						c.setPath("/");
						c.setMaxAge(0);
						response.addCookie(c);
					}
					
					// The first cookie with this name wins, and its value was read before any
					// replacement.
					return value;				
				}
			}
			return null;
		}else{
			return null;
		}		
	}
	
	private static String getPointCaptchaCookie(HttpServletRequest request, HttpServletResponse response, boolean isRemoveCookie){
		Cookie[] cookies = request.getCookies();
		if(cookies!=null){
			for(int i=0;i<cookies.length;i++){
				Cookie c = cookies[i];
				if(c.getName().equals("pointCaptch")){
					String value=c.getValue();
					if(isRemoveCookie){
						c= new Cookie(c.getName(), "");
						// reduce the host to its root domain so the expired cookie replaces the shared one
						String rootDomain = request.getHeader("host").replaceFirst(".+?\\.(pc.+?)\\.com\\.cn$", "$1.com.cn");
						c.setDomain(rootDomain);
						c.setPath("/");
						c.setMaxAge(0);
						response.addCookie(c);
					}
					
					return value;				
				}
			}
			return null;
		}else{
			return null;
		}		
	}
	
	private static String getSlideCaptchaCookie(HttpServletRequest request, HttpServletResponse response, boolean isRemoveCookie){
		Cookie[] cookies = request.getCookies();
		if(cookies!=null){
			for(int i=0;i<cookies.length;i++){
				Cookie c = cookies[i];
				if(c.getName().equals(SLIDE_COOKIE)){
					String value=c.getValue();
					if(isRemoveCookie){
						c= new Cookie(c.getName(), "");
						// reduce the host to its root domain so the expired cookie replaces the shared one
						String rootDomain = request.getHeader("host").replaceFirst(".+?\\.(pc.+?)\\.com\\.cn$", "$1.com.cn");
						c.setDomain(rootDomain);
						c.setPath("/");
						c.setMaxAge(0);
						response.addCookie(c);
					}
					
					return value;				
				}
			}
			return null;
		}else{
			return null;
		}		
	}
	
	
}
