/*
 * Sends the app's requests to its server through Apache Commons HttpClient 3 and turns the replies
 * into bean objects. Most public methods follow the same steps. They take
 * appContext.getBaseRequestJsonObject(), optionally add a "data" object, base64-encode the JSON
 * into a single "InputParam" form field and pass it to the form-encoded _post. That _post attaches
 * the shared cookie and user agent and runs the POST. It then stores any cookies the reply set in
 * both the static appCookie and the "cookie" property, strips control characters and
 * base64-decodes the body. The caller parses that text with a bean parser, and a failure that is
 * not an AppException is rethrown as AppException.network.
 */
package com.almelia.yidudao.api;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.almelia.yidudao.AppContext;
import com.almelia.yidudao.AppException;
import com.almelia.yidudao.bean.ActivityCategory;
import com.almelia.yidudao.bean.ActivityCategoryList;
import com.almelia.yidudao.bean.ActivityEle;
import com.almelia.yidudao.bean.ActivityList;
import com.almelia.yidudao.bean.AmountList;
import com.almelia.yidudao.bean.CodeList;
import com.almelia.yidudao.bean.CommentList;
import com.almelia.yidudao.bean.CommentResult;
import com.almelia.yidudao.bean.Doctor;
import com.almelia.yidudao.bean.FileUploadResult;
import com.almelia.yidudao.bean.MessageEle;
import com.almelia.yidudao.bean.MessageList;
import com.almelia.yidudao.bean.MyAnswerList;
import com.almelia.yidudao.bean.News;
import com.almelia.yidudao.bean.NewsList;
import com.almelia.yidudao.bean.Notice;
import com.almelia.yidudao.bean.Patient;
import com.almelia.yidudao.bean.PatientGroupList;
import com.almelia.yidudao.bean.PatientList;
import com.almelia.yidudao.bean.QrTextResult;
import com.almelia.yidudao.bean.QuestionChatList;
import com.almelia.yidudao.bean.QuestionList;
import com.almelia.yidudao.bean.Result;
import com.almelia.yidudao.bean.RongCloudToken;
import com.almelia.yidudao.bean.ScoreList;
import com.almelia.yidudao.bean.ShareList;
import com.almelia.yidudao.bean.ShareMessageList;
import com.almelia.yidudao.bean.URLs;
import com.almelia.yidudao.bean.Update;
import com.almelia.yidudao.bean.User;
import com.almelia.yidudao.bean.WorkStationList;
import com.almelia.yidudao.common.BitmapManager;
import com.almelia.yidudao.common.CyptoUtils;
import com.almelia.yidudao.common.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 访问Api
 * 
 */
public class ApiClient {

	/**
	 * Charset used as the client's content charset, for multipart string parts and for reading
	 * decoded replies as text.
	 */
	public static final String UTF_8 = "UTF-8";

	public static final String ASC = "ascend";//升序
	public static final String DESC = "descend";//降序

	private static final String TAG = "ApiClient";

	/**
	 * Both limits are in milliseconds. A connect or read that stalls for 30 seconds ends in an
	 * IOException, which the request loops turn into AppException.network.
	 */
	private final static int TIMEOUT_CONNECTION = 30000;//timeout connection
	private final static int TIMEOUT_SOCKET = 30000;//timeout socket
	/**
	 * This is the total number of attempts, not extra retries. After one failure time becomes 1,
	 * and 1 < 1 is false, so the exception is thrown at once and the one-second sleep never runs.
	 * With a value of 3, a request gets three attempts with a one-second pause between them.
	 */
	private final static int RETRY_TIME = 1;       //retry time

	/**
	 * Process-wide cookie string sent with every request. It is loaded lazily from the "cookie"
	 * property and overwritten whenever a POST reply sets cookies.
	 */
	private static String appCookie;
	/**
	 * User-Agent built once by getUserAgent and reused for every later request in the process.
	 */
	private static String appUserAgent;

	/**
	 * Resets only the in-memory copy. The stored "cookie" property is untouched, so the next
	 * getCookie call loads it again from appContext.
	 */
	public static void cleanCookie() {
		appCookie = "";
	}

	/**
	 * Returns the cached cookie. It reads the "cookie" property from appContext when the cache is
	 * null or holds the empty literal set by cleanCookie, so appContext must be non-null whenever
	 * the cache is empty.
	 */
	private static String getCookie(AppContext appContext) {
		if(appCookie == null || appCookie == "") {
			appCookie = appContext.getProperty("cookie");
		}
		return appCookie;
	}

	/**
	 * Builds the agent as
	 * app.example/<versionName>_<versionCode>/Android/<release>/<model>/<appId> from package info,
	 * the device build and the app id, then caches it for all later calls.
	 */
	private static String getUserAgent(AppContext appContext) {
		if(appUserAgent == null || appUserAgent == "") {
			StringBuilder sb = new StringBuilder();
			sb.append("app.example");
			// '/' plus the String versionName is string concatenation, so the slash and '_' are
			// appended as text rather than added as character codes.
			sb.append('/'+appContext.getPackageInfo().versionName+'_'+appContext.getPackageInfo().versionCode);//app版本
			sb.append("/Android");//手机系统平台
			sb.append("/"+Build.VERSION.RELEASE);//手机系统版本
			sb.append("/"+Build.MODEL); //手机型号
			sb.append("/"+appContext.getAppId());//客户端唯一标识
			appUserAgent = sb.toString();
		}
		return appUserAgent;
	}

	/**
	 * A fresh client is made for every attempt, so its cookie state starts empty and afterwards
	 * holds only cookies set by that one reply. The library's default retry handler may re-send a
	 * method inside executeMethod, separately from the RETRY_TIME loops.
	 */
	private static HttpClient getHttpClient() {
		HttpClient httpClient = new HttpClient();
		//cookie策略放宽
		httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		//重试处理
		httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
		//连接超时
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_CONNECTION);
		//请求超时
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_SOCKET);
		//设置编码
		httpClient.getParams().setContentCharset(UTF_8);
		return httpClient;
	}

	//得到一个 httpgetMethod 对象
	private static GetMethod getHttpGet(String url, String cookie, String userAgent) {
		GetMethod httpGet = new GetMethod(url);
		//设置请求超时
		httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
		// Host is always URLs.getHostWS(), whatever host the url names. The cookie and user agent
		// are copied in exactly as the caller passed them.
		httpGet.setRequestHeader("Host", URLs.getHostWS());
		httpGet.setRequestHeader("Connection","Keep-Alive");
		httpGet.setRequestHeader("Cookie", cookie);
		httpGet.setRequestHeader("User-Agent", userAgent);
		return httpGet;
	}

	//得到一个 httppostMethod 对象
	private static PostMethod getHttpPost(String url, String cookie, String userAgent) {
		PostMethod httpPost = new PostMethod(url);
		//设置请求超时
		httpPost.getParams().setSoTimeout(TIMEOUT_SOCKET);
		// Same header set as getHttpGet. The _post variants attach the body later, once per
		// attempt.
		httpPost.setRequestHeader("Host", URLs.getHostWS());
		httpPost.setRequestHeader("Connection","Keep-Alive");
		httpPost.setRequestHeader("Cookie", cookie);
		httpPost.setRequestHeader("User-Agent", userAgent);
		return httpPost;
	}

	private static String _MakeURL(String p_url, Map<String, Object> params) {
		StringBuilder url = new StringBuilder(p_url);
		if(url.indexOf("?")<0)
			url.append('?');
		for(String name:params.keySet()){
			url.append('&');
			url.append(name);
			url.append('=');
			url.append(String.valueOf(params.get(name)));
		}
		return url.toString().replace("?&", "?");
	}

	/**
	 * get method
	 */
	private static String http_get(AppContext appContext, String url) throws AppException {
		// GET counterpart of the form _post, with the same headers, attempt loop and base64
		// decoding of the body. Unlike the POST paths, it never saves cookies from the reply.
		String cookie = getCookie(appContext);
		String userAgent = getUserAgent(appContext);

		HttpClient httpClient = null;
		GetMethod httpGet = null;

		String responseBody = "";
		// Attempt counter shared by both catch blocks. RETRY_TIME decides how many passes the loop
		// makes.
		int time = 0;
		do{
			try {
				httpClient = getHttpClient();
				httpGet = getHttpGet(url, cookie, userAgent);
				int statusCode = httpClient.executeMethod(httpGet);
				// Any status other than 200 is raised as AppException.http carrying that code. The
				// finally block still releases the connection on this path.
				if(statusCode != HttpStatus.SC_OK){
					throw AppException.http(statusCode);
				}
				responseBody = httpGet.getResponseBodyAsString();
				// Breaking out skips the while test, so a success on any pass ends the attempts.
				break;
			} catch (HttpException e) {
				time++;
				if(time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						//ignore
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if(time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						//ignore
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				if (httpGet != null) {
					// The finally block runs on success, on a throw and on continue alike, so the
					// connection is released before the next attempt or the next request.
					httpGet.releaseConnection();
					httpGet = null;
				}
				httpClient = null;
			}
		}while(time < RETRY_TIME);

		// Removes ASCII control characters (\p{Cntrl}, code points 0 to 31 and 127), such as line
		// breaks inside the base64 text, so the decoder sees one unbroken run.
		responseBody = responseBody.replaceAll("\\p{Cntrl}", "");
		try {
			// The reply body is base64. The decoded bytes are read as UTF-8 to produce the text
			// handed back to the caller.
			responseBody = new String(CyptoUtils.base64Decode(responseBody.toCharArray()), UTF_8);
			return responseBody;
		} catch (UnsupportedEncodingException ex) {
			// 发生文字编码异常
			ex.printStackTrace();
			throw AppException.charset(ex);
		}
	}

	/**
	 * 获取String消息
	 */
	private static String _post(AppContext appContext, String url, Map<String, Object> params, Map<String,File> files)
			throws AppException
	{
		// Multipart POST used by uploadFile. It has the same header setup, attempt loop, status
		// check and cookie saving as the form-encoded _post further down.
		int time = 0;
		String cookie = getCookie(appContext);
		String userAgent = getUserAgent(appContext);

		HttpClient httpClient = null;
		PostMethod httpPost = null;

		// 设置参数
		int fileLen = files==null? 0 : files.size();
		int paramLen = params==null? 0 : params.size();
		// One slot for each param and each file. Params fill the array first, then files, each in
		// its map's iteration order.
		Part[] parts = new Part[fileLen+paramLen];
		int i=0;
		if(params!=null)
		for(String name:params.keySet()){
			parts[i++] = new StringPart(name, String.valueOf(params.get(name)), UTF_8);
		}
		if(files!=null)
		for(String file:files.keySet())
			try {
				parts[i++] = new FilePart(file, files.get(file));
			} catch (FileNotFoundException e2) {
				// A file that cannot be opened is only printed, and the request is still sent with
				// whatever parts were built.
				e2.printStackTrace();
			}

		String responseBody = "";
		do{
			try {
				httpClient = getHttpClient();
				httpPost = getHttpPost(url, cookie, userAgent);
				// The entity is rebuilt from the same parts array on every attempt, so a repeated
				// pass sends the same content.
				httpPost.setRequestEntity(new MultipartRequestEntity(parts, httpPost.getParams()));
				int statusCode = httpClient.executeMethod(httpPost);
				if(statusCode != HttpStatus.SC_OK){
					throw AppException.http(statusCode);
				}else if(statusCode == HttpStatus.SC_OK){
					// Because the client is new for this attempt, its state holds only the cookies
					// this reply set. Two cookies whose toString() gives X and Y are stored as
					// "X;Y;".
					Cookie[] cookies = httpClient.getState().getCookies();
					String tmpcookies = "";
					for (Cookie ck : cookies) {
						tmpcookies += ck.toString()+";";
					}
					//保存cookie
					if(appContext != null && tmpcookies != ""){
						appContext.setProperty("cookie", tmpcookies);
						appCookie = tmpcookies;
					}
				}
				responseBody = httpPost.getResponseBodyAsString();
				break;
			} catch (HttpException e) {
				time++;
				if(time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						//ignore
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if(time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						//ignore
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				if (httpPost != null) {
					httpPost.releaseConnection();
					httpPost = null;
				}
				httpClient = null;
			}
		}while(time < RETRY_TIME);

		responseBody = responseBody.replaceAll("\\p{Cntrl}", "");
		try {
			// 解码结果不使用，返回未解码的内容
			new String(CyptoUtils.base64Decode(responseBody.toCharArray()), UTF_8);
			// uploadFile's parser therefore gets the body as the server sent it, minus control
			// characters.
			return responseBody;
		} catch (UnsupportedEncodingException ex) {
			// 发生文字编码异常
			ex.printStackTrace();
			throw AppException.charset(ex);
		}
	}

	/**
	 * Wraps the multipart _post and parses its text with Result.parse.
	 */
	private static Result http_post(AppContext appContext, String url, Map<String, Object> params, Map<String,File> files)
			throws AppException, IOException
	{
		String payLoad = _post(appContext, url, params,files);
		return Result.parse(payLoad);
	}

	private static String _post(AppContext appContext, String url, Map<String, Object> params)
			throws AppException
	{
		// Form-encoded POST behind every public request method except uploadFile and getNetBitmap.
		// Params become NameValuePairs in the body, and the reply is cleaned and base64-decoded to
		// UTF-8 text.
		int time = 0;
		String cookie = getCookie(appContext);
		String userAgent = getUserAgent(appContext);

		HttpClient httpClient = null;
		PostMethod httpPost = null;

		// 设置参数
		int paramLen = params==null? 0 : params.size();
		// Sized from params. With null params the array is empty and the POST carries no form
		// fields.
		NameValuePair[] data = new NameValuePair[paramLen];
		int i=0;
		if(params!=null)
		for(String name:params.keySet()){
			data[i++] = new NameValuePair(name, String.valueOf(params.get(name)));
		}

		String responseBody = "";
		do{
			try {
				httpClient = getHttpClient();
				httpPost = getHttpPost(url, cookie, userAgent);
				//InputParams
				httpPost.setRequestBody(data);
				int statusCode = httpClient.executeMethod(httpPost);
				if(statusCode != HttpStatus.SC_OK){
					throw AppException.http(statusCode);
				}else if(statusCode == HttpStatus.SC_OK){
					// Same cookie capture as the multipart variant. A login reply that sets
					// cookies replaces appCookie and the "cookie" property, and every later
					// request sends that string.
					Cookie[] cookies = httpClient.getState().getCookies();
					String tmpcookies = "";
					for (Cookie ck : cookies) {
						tmpcookies += ck.toString()+";";
					}
					//保存cookie
					if(appContext != null && tmpcookies != ""){
						appContext.setProperty("cookie", tmpcookies);
						appCookie = tmpcookies;
					}
				}
				responseBody = httpPost.getResponseBodyAsString();
				break;
			} catch (HttpException e) {
				time++;
				if(time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						//ignore
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if(time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						//ignore
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				if (httpPost != null) {
					httpPost.releaseConnection();
					httpPost = null;
				}
				httpClient = null;
			}
		}while(time < RETRY_TIME);

		responseBody = responseBody.replaceAll("\\p{Cntrl}", "");
		try {
			// The decoded text is what Result.parse and every bean parser in the methods below
			// receive.
			return new String(CyptoUtils.base64Decode(responseBody.toCharArray()), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// 发生文字编码异常
			ex.printStackTrace();
			throw AppException.charset(ex);
		}
	}

	/**
	 * Used by calls whose reply needs only the generic Result that Result.parse builds, not a
	 * dedicated bean parser.
	 */
	private static Result http_post(AppContext appContext, String url, Map<String, Object> params)
			throws AppException, IOException
	{
		String payLoad = _post(appContext, url, params);
		return Result.parse(payLoad);
	}

	/**
	 * Posts the base request fields with no data object and parses the decoded reply with
	 * Update.parse.
	 */
	public static Update checkVersion(final AppContext appContext,final String uid) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			// The JSON is encoded to UTF-8 bytes, base64-encoded and turned back into a String
			// with the platform charset. The text is unchanged by that last step because base64
			// output is ASCII.
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			// Double-brace initialisation creates an anonymous HashMap subclass whose initializer
			// captures reqStr, which is why reqStr must stay effectively final.
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return Update.parse(_post(appContext, URLs.getAppNewestVersion(),params));
		}catch(Exception e){
			// AppExceptions from _post are kept as they are. Anything else, such as a
			// JSONException from put or an UnsupportedEncodingException, is wrapped as a network
			// error. Each method below that builds a payload repeats this handling.
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Downloads an image and decodes it with BitmapManager.revitionBitmapStream. It uses the same
	 * attempt loop as the text requests but sends no cookie or user agent and skips the base64
	 * step.
	 */
	public static Bitmap getNetBitmap(String netImgUrl) throws AppException {
		if(netImgUrl!=null && !netImgUrl.startsWith("ws.example") && !netImgUrl.startsWith("http://"))
			netImgUrl=URLs.getHttpHost()+netImgUrl;
		HttpClient httpClient = null;
		GetMethod httpGet = null;
		// image url
		String url = netImgUrl;
		Bitmap bitmap = null;
		int time = 0;
		do{
			InputStream inStream = null;
			try {
				httpClient = getHttpClient();
				httpGet = getHttpGet(url, null, null);
				int statusCode = httpClient.executeMethod(httpGet);
				if(statusCode != HttpStatus.SC_OK){
					throw AppException.http(statusCode);
				}
				inStream = httpGet.getResponseBodyAsStream();
				bitmap = BitmapManager.revitionBitmapStream(inStream);

				// The stream is closed here after decoding and again in finally, where any close
				// error is only printed.
				inStream.close();

				break;
			} catch (HttpException e) {
				time++;
				if(time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						//ignore
					}
					continue;
				}
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if(time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						//ignore
					}
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} catch (Throwable e){
				e.printStackTrace();
				throw AppException.run(new Exception(e));
			} finally {
				// 释放连接
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						//由于是inputstream close异常可以直接忽略
						e.printStackTrace();
					}
				}
				if (httpGet != null) {
					httpGet.releaseConnection();
					httpGet = null;
				}
				httpClient = null;
			}
		}while(time < RETRY_TIME);
		// Returns whatever revitionBitmapStream produced on the successful pass. With RETRY_TIME
		// at 1, a failure throws instead of reaching this line.
		return bitmap;
	}

	/**
	 * Posts the bare base request and parses the reply into a Notice. Like every _post call, it
	 * also replaces the stored cookie when the reply sets one.
	 */
	public static Notice heartBeat(final AppContext appContext) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return Notice.parseFromServer(_post(appContext, URLs.getHeartBeat(),params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	public static CodeList getCodeList(final AppContext appContext, final String type,
			List<String> queryParams) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("codeType", type);
			// queryParams is added only when the list is non-null and non-empty. null or [] sends
			// just codeType, while ["a","b"] sends codeType plus queryParams:["a","b"].
			if(queryParams!=null){
				JSONArray jsonArr=new JSONArray();
				for(String param:queryParams){
					jsonArr.put(param);
				}
				if(jsonArr.length()>0)
					dataObj.put("queryParams", jsonArr);
			}
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return CodeList.parseFromServer(_post(appContext, URLs.getGetCodeList(),params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends only the base request. The reply goes through CodeList.parseSelfDefineMune rather than
	 * the parseFromServer that getCodeList uses.
	 */
	public static CodeList getSelfDefineMune(final AppContext appContext) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return CodeList.parseSelfDefineMune(_post(appContext, URLs.getSelfDefineMenu(),params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends data.type and returns the generic Result built by http_post.
	 */
	public static Result setUsageType(final AppContext appContext, final String type) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("type", type);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getSetUsageType(),params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Posts the base request to the logout endpoint. This method does not call cleanCookie, so the
	 * cached cookie stays in use until a reply sets another one or cleanCookie runs.
	 */
	public static Result logout(final AppContext appContext) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getLogout(),params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * The password is MD5-hashed by CyptoUtils before it enters the payload. Any cookie the login
	 * reply sets becomes the session cookie for every later call through _post.
	 */
	public static User login(AppContext appContext,String account,String passwd,String type,String captcha)
			throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("mobile", account);
			dataObj.put("password", CyptoUtils.MD5(passwd));
			dataObj.put("type", type);
			dataObj.put("captcha", captcha);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return User.parseFromLogin(_post(appContext, URLs.getLOGIN(), params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends type, id and optType to URLs.getSetFavorite() and returns the generic Result.
	 */
	public static Result setCollect(final AppContext appContext, final String type,
			final String id,final String optType) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("type", type);
			dataObj.put("id", id);
			dataObj.put("optType", optType);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getSetFavorite(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Posts targetType, targetId, targetReId and action to URLs.getSetAltitude() and returns the
	 * generic Result.
	 */
	public static Result setFavor(final AppContext appContext, final String targetType,
			final String targetId,final String targetReId,final String action) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("targetType", targetType);
			dataObj.put("targetId", targetId);
			dataObj.put("targetReId", targetReId);
			dataObj.put("action", action);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getSetAltitude(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends mobile, type and mode to the captcha endpoint. The reply is only parsed into a generic
	 * Result.
	 */
	public static Result sendCaptcha(AppContext appContext,String mobile,String type,String mode)
			throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("mobile", mobile);
			dataObj.put("type", type);
			dataObj.put("mode", mode);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getSendCaptcha(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * The captcha goes under "captcha", and the password is sent only as its MD5 hash, the same
	 * hashing that login uses.
	 */
	public static Result completeRegister(AppContext appContext,String mobile,
			String checkCode,String passwd)throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("mobile", mobile);
			dataObj.put("captcha", checkCode);
			dataObj.put("password", CyptoUtils.MD5(passwd));
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getREGISTER(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * images must be non-null, because a null list throws NullPointerException in the loop and the
	 * catch turns it into AppException.network. An empty list sends images:[].
	 */
	public static Result commitQuestionAnswer(AppContext appContext,
			long questId,String content,List<String> images)throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("questId", questId);
			dataObj.put("content", content);
			JSONArray jsonArr=new JSONArray();
			for(String image:images){
				jsonArr.put(image);
			}
			dataObj.put("images", jsonArr);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getCommitQuestionAnswer(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Only questId is put in data. The reply is parsed with QuestionChatList.parseFromServerStr.
	 */
	public static QuestionChatList getQuestionChatList(AppContext appContext,
			final String uid,final  long questId) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("questId", questId);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return QuestionChatList.parseFromServerStr(_post(appContext,URLs.getGetQuestionchatList(), params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends docId and parses the decoded reply with Doctor.parseFromServer.
	 */
	public static Doctor getDoctorDetail(final AppContext appContext,
			final String uid, final String docId) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("docId",docId);
			reqObj.put("data", dataObj);

			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return Doctor.parseFromServer(_post(appContext, URLs.getDoctorDetail(), params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Both the old and the new password are hashed with MD5 before sending, so the payload carries
	 * digests rather than the typed text.
	 */
	public static Result changePassWord(AppContext appContext, final String uid, final String oriPassWord, final String newPassWord) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("oriPwd", CyptoUtils.MD5(oriPassWord));
			dataObj.put("newPwd", CyptoUtils.MD5(newPassWord));
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext,URLs.getChangePassword(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends the constant type "10" together with mobile, captcha and the MD5 of the new password.
	 */
	public static Result resetPassWord(AppContext appContext,String mobile, String newPwd, String checkCode) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("mobile", mobile);
			dataObj.put("captcha", checkCode);
			dataObj.put("type", "10");
			dataObj.put("newPwd", CyptoUtils.MD5(newPwd));
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext,URLs.getResetPassword(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * type is an int here, so it goes out as a JSON number rather than a string.
	 */
	public static Result changeContentStatus(final AppContext appContext, final String uid, final int type, final String id) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("type", type);
			dataObj.put("id", id);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext,URLs.getChangeContentStatus(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Forwards qrText and targetId unchanged and returns the generic Result.
	 */
	public static Result addPatient(AppContext appContext, final String qrText, final String targetId) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("qrText", qrText);
			dataObj.put("targetId", targetId);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext,URLs.getAddPatient(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends queryType, matchType and keyWord. The reply is parsed with
	 * PatientList.parseFromSearch, a different parser from the one getPatientList uses.
	 */
	public static PatientList searchDocOrPat(AppContext appContext, final String queryType,
			final String matchType, final String keyWord) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("queryType", queryType);
			dataObj.put("matchType", matchType);
			dataObj.put("keyWord", keyWord);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return PatientList.parseFromSearch(_post(appContext,URLs.getSearchDocPat(), params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Unlike the other calls, InputParam holds the plain JSON text, not base64, and is sent as a
	 * multipart string part next to the file. A null or missing file leaves the files map empty,
	 * so only InputParam goes out. The reply reaches FileUploadResult.parseFromServer without
	 * base64 decoding.
	 */
	public static FileUploadResult uploadFile(AppContext appContext, String type, File file, String extName ) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("type", type);
			dataObj.put("extName", extName);
			reqObj.put("data", dataObj);

			Map<String, Object> params=new HashMap<String, Object>();
			params.put("InputParam",reqObj.toString());
			Map<String,File> files = new HashMap<String,File>();
			if(file!=null && file.exists())
				files.put("file", file);

			return FileUploadResult.parseFromServer(_post(appContext,URLs.getUploadFile(), params, files));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends only the base request and parses the decoded reply with User.parseFromServerStr.
	 */
	public static User getUserInfo(final AppContext appContext, final String uid) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return User.parseFromServerStr(_post(appContext,URLs.getGetUserInfo(), params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends the pair type/value, with changeContent as value, and returns the generic Result.
	 */
	public static Result changeUserInfo(final AppContext appContext, final String uid, final String type, final String changeContent) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("type", type);
			dataObj.put("value", changeContent);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getChangeUserInfo(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * URLs that StringUtils.isEmpty reports as empty are left out. Passing one URL gives a
	 * one-element certification array, and passing none sends [].
	 */
	public static Result certCommit(final AppContext appContext, final String uid,final String url1, final String url2) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			JSONArray jsonArr = new JSONArray();
			if(!StringUtils.isEmpty(url1)){
				jsonArr.put(url1);
			}
			if(!StringUtils.isEmpty(url2)){
				jsonArr.put(url2);
			}
			dataObj.put("certification", jsonArr);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext,URLs.getCertCommit(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Copies realName, sex, birthDate and nickName from user into data.
	 */
	public static Result commintBaseInfo(final AppContext appContext, final User user) throws AppException{
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("realName", user.getRealName());
			dataObj.put("sex", user.getSex());
			dataObj.put("birthDate", user.getBirthDate());
			dataObj.put("nickName", user.getNickName());
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext,URLs.getCertCommitBaseInfo(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Posts user's job fields plus certImages to the same URLs.getCertCommit() endpoint as
	 * certCommit, but with this different payload shape. A null images list ends as
	 * AppException.network.
	 */
	public static Result commitCert(final AppContext appContext,final User user,
			final List<String> images) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("postTtile", user.getPostTitle());
			dataObj.put("position", user.getPosition());
			dataObj.put("areaName", user.getAreaName());
			dataObj.put("hospitalName", user.getHospitalName());
			dataObj.put("department", user.getDepartment());
			JSONArray jsonArr = new JSONArray();
			for(String image:images){
				jsonArr.put(image);
			}
			dataObj.put("certImages", jsonArr);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getCertCommit(), params);
		}catch(Exception e) {
			if(e instanceof AppException)
				throw (AppException) e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends the personal, job and identity fields from user in one payload, with no image list.
	 */
	public static Result commitCertData(final AppContext appContext,final User user)
			throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("realName", user.getRealName());
			dataObj.put("sex", user.getSex());
			dataObj.put("postTtile", user.getPostTitle());
			dataObj.put("position", user.getPosition());
			dataObj.put("areaName", user.getAreaName());
			dataObj.put("hospitalName", user.getHospitalName());
			dataObj.put("department", user.getDepartment());
			dataObj.put("identity", user.getIdentity());

			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getCertCommitData(), params);
		}catch(Exception e) {
			if(e instanceof AppException)
				throw (AppException) e;
			throw AppException.network(e);
		}
	}

	/**
	 * Only bdPushUserId and bdChannelId are put in data before posting to
	 * URLs.getBaiduPushBinding().
	 */
	public static Result regBindInfo(AppContext appContext,String applId, String bdPushUserId, String bdChannelId) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("bdPushUserId", bdPushUserId);
			dataObj.put("bdChannelId", bdChannelId);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getBaiduPushBinding(), params);
		}catch(Exception e) {
			if(e instanceof AppException)
				throw (AppException) e;
			throw AppException.network(e);
		}
	}

	public static NewsList getNewsList(AppContext appContext, final String type,
			final String tabId, final String keyWord,final long minId,final long maxId,final int pageSize)
			throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			// Zero means unset and is sent as an empty string. For example, minId=0 and maxId=120
			// give {"minId":"","maxId":120}. The paged calls below use the same convention.
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("pageSize", pageSize);
			dataObj.put("type", type);
			dataObj.put("tabId", tabId);
			dataObj.put("keyWord", keyWord);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			NewsList list = NewsList.parseFromServer(_post(appContext, URLs.getNewsList(), params));
			return list;
		}catch(Exception e) {
			if(e instanceof AppException)
				throw (AppException) e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends the news id and parses the reply with News.parseNewsInteractInfo.
	 */
	public static News getNewsInteractInfo(AppContext appContext, final long id)
			throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("id", id);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return News.parseNewsInteractInfo(_post(appContext, URLs.getNewsInteract(), params));
		}catch(Exception e) {
			if(e instanceof AppException)
				throw (AppException) e;
			throw AppException.network(e);
		}
	}

	/**
	 * Pages through comments on one target, using the same zero-as-empty cursor rule as
	 * getNewsList.
	 */
	public static CommentList getCommentList(AppContext appContext, final String targetType,
			final String targetId, final long minId,final long maxId,final int pageSize)
			throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("pageSize", pageSize);
			dataObj.put("targetType", targetType);
			dataObj.put("targetId", targetId);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return CommentList.parseFromServer(_post(appContext, URLs.getCommentList(), params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends type and id to the count endpoint and returns the generic Result.
	 */
	public static Result addCountStatistics(AppContext appContext, final String type, final long id ) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("type", type);
			dataObj.put("id", id);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getCountStatistics(), params);
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	public static NewsList getRecommendNewsList(AppContext appContext,
			final String uid, final long minId, final long maxId, final int pageSize) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			// The payload's pageSize is the constant 4. minId, maxId and the pageSize argument do
			// not enter data.
			dataObj.put("pageSize", 4);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			NewsList list = NewsList.parseFromServer(_post(appContext, URLs.getRecommendNewsList(), params));
			return list;
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}

	/**
	 * Sends only the base request and parses the category tree that getActivityList later reads
	 * its selections from.
	 */
	public static ActivityCategoryList getActivityCategoryList(
			AppContext appContext) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return ActivityCategoryList.parseFromServer(_post(appContext, URLs.getActivityCategoryList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	public static ActivityList getActivityList(AppContext appContext,
			final String catalog, final ActivityCategoryList actCtgLst, final String keyWord, final long minId, final long maxId,
			final int pageSize) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("actType", catalog);
			dataObj.put("pageSize", pageSize);
			dataObj.put("keyWord", keyWord);
			// Starts as an empty string, so a call without a category list still sends
			// categoryCode and no conditionList.
			dataObj.put("categoryCode", "");
			if(actCtgLst!=null){
				// selected indexes into the category list. An out-of-range index throws inside the
				// try and surfaces as AppException.network.
				ActivityCategory actCtg=actCtgLst.getActivityCategoryList().get(actCtgLst.selected);
				dataObj.put("categoryCode", actCtg.getCategoryCode());
				JSONArray jsonArr = new JSONArray();
				// An optType of 1 adds one {code,name} entry taken from the selected Condition2.
				// An optType of 2 adds one entry per Condition2, each taken from its selected
				// Condition3. Other values add nothing. For example, one optType-1 condition plus
				// an optType-2 condition holding three entries gives four items.
				for(ActivityCategory.Condition1 cond1:actCtg.getCond1Lst()){
					if(cond1.optType==1){
						JSONObject condJsonObj = new JSONObject();
						condJsonObj.put("code", cond1.cond2Lst.get(cond1.selected).code);
						condJsonObj.put("name", cond1.cond2Lst.get(cond1.selected).name);
						jsonArr.put(condJsonObj);
					}
					else if(cond1.optType==2){
						for(ActivityCategory.Condition2 cond2:cond1.cond2Lst){
							JSONObject condJsonObj = new JSONObject();
							condJsonObj.put("code", cond2.cond3Lst.get(cond2.selected).code);
							condJsonObj.put("name", cond2.cond3Lst.get(cond2.selected).name);
							jsonArr.put(condJsonObj);
						}
					}
				}

				dataObj.put("conditionList", jsonArr);
			}
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return ActivityList.parseFromServer(_post(appContext, URLs.getActivityList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Sends actId and parses the reply with ActivityEle.parseFromServerString.
	 */
	public static ActivityEle getActivityDetail(AppContext appContext,
			final String uid, final long actId) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("actId", actId);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return ActivityEle.parseFromServerString(_post(appContext, URLs.getActivityDetail(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	public static Result setActivitySignupInfo(AppContext appContext,
			Map<String, String> signupInfo) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			// Every map entry becomes a data field under its own key, so the keys must be the
			// field names the server reads. An empty map sends an empty data object.
			for(Map.Entry<String, String> entry:signupInfo.entrySet()){
				dataObj.put(entry.getKey(), entry.getValue());
			}
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getActivitySignup(), params);
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Paged like getNewsList, with only the cursors and pageSize in data.
	 */
	public static MyAnswerList getMyAnswerList(AppContext appContext,
			final String uid, final int catalog, final long minId, final long maxId,
			final int pageSize) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("pageSize",pageSize);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return MyAnswerList.parseFromServerStr(_post(appContext, URLs.getMyanswerList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Adds docId to the usual cursor fields and parses the reply with
	 * QuestionList.parseDocQuestionList.
	 */
	public static QuestionList getDocQuestionList(AppContext appContext,
			final String docId, final long minId, final long maxId, final int pageSize) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("docId", docId);
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("pageSize",pageSize);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return QuestionList.parseDocQuestionList(_post(appContext, URLs.getDocQuestionList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Sends only the base request and parses the reply with PatientGroupList.parseFromServer.
	 */
	public static PatientGroupList getPatientGroupList(AppContext appContext)
			throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return PatientGroupList.parseFromServer(_post(appContext, URLs.getPatientGroupList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Pages through one group's patients, with groupId alongside the zero-as-empty cursors.
	 */
	public static PatientList getPatientList(AppContext appContext, String groupId, long minId, long maxId,
			int pageSize) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("groupId", groupId);
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("pageSize",pageSize);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return PatientList.parseFromServerStr(_post(appContext, URLs.getPatientList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * patientId is sent under the key "patId", and the reply is parsed with Patient.parse.
	 */
	public static Patient getPatientDetail(AppContext appContext, String groupId, String patientId)
			throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("groupId", groupId);
			dataObj.put("patId", patientId);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return Patient.parse(_post(appContext, URLs.getPatientInfo(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * queryType is sent as a JSON number along with the cursors, and the reply is parsed with
	 * QuestionList.parseQuestionFromServer.
	 */
	public static QuestionList getQuestionList(AppContext appContext,
			final int queryType ,final long minId, final long maxId, final int pageSize) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("queryType", queryType);
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("pageSize",pageSize);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>() {{put("InputParam", reqStr);}};
			return QuestionList.parseQuestionFromServer(_post(appContext, URLs.getQuestionList(), params));
		} catch (Exception e) {
			if (e instanceof AppException)
				throw (AppException) e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Paged request whose reply goes through QuestionList.parseReAskQuestionFromServer.
	 */
	public static QuestionList getReAskQuestionList(AppContext appContext,
			final String uid, final long minId, final long maxId, final int pageSize) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("pageSize",pageSize);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return QuestionList.parseReAskQuestionFromServer(_post(appContext, URLs.getReaskQuestionList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Paged request for messages, parsed with MessageList.parseFromServer.
	 */
	public static MessageList getMyMessageList(AppContext appContext,
			final String uid, final long minId, final long maxId, final int pageSize) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("pageSize",pageSize);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return MessageList.parseFromServer(_post(appContext, URLs.getMessageList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Sends the message id and parses the reply with MessageEle.parseFromServer.
	 */
	public static MessageEle getMyMessageDetail(AppContext appContext, final String id) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("id", id);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return MessageEle.parseFromServer(_post(appContext, URLs.getMessageDetail(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * picsUrl must be non-null, since a null list fails in the loop and ends as
	 * AppException.network. An empty list sends images:[].
	 */
	public static Result publishShare(AppContext appContext, final String shareContent, final List<String> picsUrl)
			throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("content", shareContent);
			JSONArray jsonArr=new JSONArray();
			for (String url:picsUrl){
				jsonArr.put(url);
			}
			dataObj.put("images", jsonArr);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getPublishShare(), params);
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Sends shareId and type, both as JSON numbers, and returns the generic Result.
	 */
	public static Result likeShare(AppContext appContext, final long shareId, final int type)
			throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("shareId", shareId);
			dataObj.put("type", type);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getLikeShare(), params);
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Sends the comment with the ids it replies to. Unlike likeShare, the reply is parsed into a
	 * CommentResult.
	 */
	public static CommentResult commentShare(AppContext appContext,
			final long shareId, final String comment, final String replyUserId, final String replyCommentId)
			throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("shareId", shareId);
			dataObj.put("comment", comment);
			dataObj.put("replyUserId", replyUserId);
			dataObj.put("replyCommentId", replyCommentId);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return CommentResult.parse(_post(appContext, URLs.getCommentShare(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Posts reContent against targetType, targetId and targetReId and parses the reply with
	 * CommentResult.parse.
	 */
	public static CommentResult putComment(AppContext appContext, final String targetType,
			final String targetId, final String targetReId, final String reContent) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("targetType", targetType);
			dataObj.put("targetId", targetId);
			dataObj.put("targetReId", targetReId);
			dataObj.put("reContent", reContent);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return CommentResult.parse(_post(appContext, URLs.getPutComment(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Sends id and type to the delete endpoint and returns the generic Result.
	 */
	public static Result deleteShareOrComment(AppContext appContext, final long id, final String type) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("id", id);
			dataObj.put("type", type);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return http_post(appContext, URLs.getDeleteShareAndComment(), params);
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * category is sent as tabId with the usual cursors.
	 */
	public static ShareList getShareList(AppContext appContext, final String category,
			final long minId,final long maxId, final int pageSize) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("tabId", category);
			dataObj.put("pageSize", pageSize);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			// Logs the send time under the tag "SHARETEST" just before the request starts.
			Log.i("SHARETEST", "send:" + StringUtils.toDatetimeString(new Date()));
			return ShareList.parseFromServer(_post(appContext, URLs.getShareMedicalList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Paged request for share messages, parsed with ShareMessageList.parseFromServer.
	 */
	public static ShareMessageList getShareMessageList(AppContext appContext,
			final long minId,final long maxId, final int pageSize) throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("pageSize", pageSize);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return ShareMessageList.parseFromServer(_post(appContext, URLs.getShareMedicalMessageList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Sends only the base request and parses the reply with WorkStationList.parseWorkStationList.
	 */
	public static WorkStationList getWorkStationList(AppContext appContext) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return WorkStationList.parseWorkStationList(_post(appContext, URLs.getWorkstationList(), params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Adds the int type to the usual cursors and pageSize.
	 */
	public static com.almelia.yidudao.bean.ScoreList getScoreList(AppContext appContext,
			final long minId,final long maxId,final int type,final int pageSize)
			throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("type", type);
			dataObj.put("pageSize", pageSize);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return com.almelia.yidudao.bean.ScoreList.parseFromServer(_post(appContext, URLs.getScoreList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Same payload shape as getScoreList, but aimed at URLs.getAmountList() and parsed by
	 * AmountList.
	 */
	public static com.almelia.yidudao.bean.AmountList getAmountList(AppContext appContext,
			final long minId,final long maxId,final int type,final int pageSize)
			throws AppException {
		try {
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			JSONObject dataObj=new JSONObject();
			dataObj.put("maxId", maxId==0?"":maxId);
			dataObj.put("minId", minId==0?"":minId);
			dataObj.put("type", type);
			dataObj.put("pageSize", pageSize);
			reqObj.put("data", dataObj);
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params=new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return com.almelia.yidudao.bean.AmountList.parseFromServer(_post(appContext, URLs.getAmountList(), params));
		} catch (Exception e) {
			if(e instanceof AppException)
				throw (AppException)e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Sends the scanned text under "content", together with optFlag and the coordinates as the
	 * strings given.
	 */
	public static QrTextResult putQrText(AppContext appContext, final String qrText,
			final String optFlag, final String longitude, final String latitude)
			throws AppException {
		try {
			JSONObject reqObj = appContext.getBaseRequestJsonObject();
			JSONObject dataObj = new JSONObject();
			dataObj.put("content", qrText);
			dataObj.put("optFlag", optFlag);
			dataObj.put("longitude", longitude);
			dataObj.put("latitude", latitude);
			reqObj.put("data", dataObj);
			String reqStr = new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String,Object> params = new HashMap<String,Object>(){{put("InputParam",reqStr);}};
			return QrTextResult.parseFromServer(_post(appContext, URLs.getPutQrText(), params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException) e;
			else
				throw AppException.network(e);
		}
	}

	/**
	 * Sends only the base request and parses the reply with RongCloudToken.parseFromServerStr.
	 */
	public static RongCloudToken getRongCloudToken(AppContext appContext) throws AppException {
		try{
			JSONObject reqObj=appContext.getBaseRequestJsonObject();
			String reqStr=new String(CyptoUtils.base64Encode(reqObj.toString().getBytes("UTF-8")));
			Map<String, Object> params=new HashMap<String, Object>(){{put("InputParam",reqStr);}};
			return RongCloudToken.parseFromServerStr(_post(appContext, URLs.getGetRongCloudToken(),params));
		}catch(Exception e){
			if(e instanceof AppException)
				throw (AppException)e;
			throw AppException.network(e);
		}
	}
}
