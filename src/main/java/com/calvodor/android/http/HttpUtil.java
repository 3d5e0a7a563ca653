/*
 * Runs the SDK's HTTP requests over one shared Apache HttpClient and turns each response into a
 * Result. processRequest builds a POST (a URL-encoded form, or multipart when files are attached)
 * or a GET, and registers it in RUN_REQUEST under the requester id so cancelRequest can abort it
 * from another thread. It then executes the request and hands the response to processHttpResponse,
 * which maps the status code and, for 200, calls process. process either reads the body as UTF-8
 * text or, for file requests, streams it through parseToFile into a temporary file that is renamed
 * onto the target. The client is built once by InitHttpClient; it pools connections, asks for gzip
 * and unwraps gzip replies through InflatingEntity.
 */
package com.calvodor.android.http;

import android.util.Log;

import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工具
 */
public class HttpUtil
{
	static final String TAG = HttpUtil.class.getSimpleName();

	// 接收do请求超时时间
	static final int GET_MESSAGE_TIMEOUT_TIME = 16;

	// 请求服务器超时时间
	static final int SEND_REQUEST_TIMEOUT_TIME = 32;

	// 返回gzip格式数据的Header名字
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

	// 支持压缩数据格式gzip
	private static final String ENCODING_GZIP = "gzip";
	
	/**
	 * Built once when the class loads, so every request shares this client and its connection
	 * pool, and any parameter written through getHttpClient applies to all callers.
	 */
	private static final InitHttpClient initHttpClient = new InitHttpClient();
	
	//存储所有正在请求的请求，方便之后对某个请求进行取消操作
	private static final ConcurrentHashMap<String, HttpRequestBase> RUN_REQUEST = new ConcurrentHashMap<String, HttpRequestBase>();
	
	/**
	 * 取消一个请求
	 * @param requestId 请求的唯一id
	 */
	public static void cancelRequest(String requestId){
		// The request is removed before it is aborted, and processRequest's finally block removes
		// the same key, so a cancel that arrives after completion finds null and does nothing. Ids
		// must be unique per in-flight request, because a second put with the same id replaces the
		// first and only the newer request can then be aborted.
		HttpRequestBase httpRequestBase = RUN_REQUEST.remove(requestId);
		if(httpRequestBase != null && !httpRequestBase.isAborted()){
			// Aborting makes the execute or body read that is blocked on the request's own thread
			// fail with an exception, which processRequest turns into result code 1.
			httpRequestBase.abort();
		}
	} 
	
	/**
	 * 获取httpclient
	 * 
	 * @param timeoutTime 超时时间，单位为秒
	 * @return
	 */
	static DefaultHttpClient getHttpClient(int timeoutTime)
	{
		// The shared instance is returned, not a new one, so the timeouts below are written into
		// parameters used by every request on the client.
		DefaultHttpClient client = initHttpClient.get();

		// 设置连接超时10秒钟
		if (client != null)
		{
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 1000 * 10);
			// The connect timeout is fixed at 10 000 ms, while the read timeout comes from the
			// caller in seconds: SEND_REQUEST_TIMEOUT_TIME of 32 gives 32 000 ms.
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					timeoutTime * 1000);
		}

		return client;
	}

	/**
	 * 解析返回结果
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	static Result process(Request request, HttpResponse response)
			throws IOException,  JSONException
	{
		String jsonContent;

		// Every branch adds only the JSON text to this Result, which already carries the request's
		// extra data, type and id.
		Result result = new Result(request.extraData, request.type,
				request.requesterId);

		switch (request.requestType)
		{
		// For file requests jsonContent is either a JSON body the server sent instead of file
		// data, or the generated errcode 0 object.
		case FILE: // 下载文件，直接写入文件
			File file = new File(request.filePath);

			jsonContent = parseToFile(response, request.type,
					request.requesterId, file, request.mHttpCallback);
			RKCloudLog.log(3, TAG, request.requesterId + " jsonContent : "
					+ jsonContent);

			// 设置返回结果
			result.setJsonResult(jsonContent);

			break;
		// Any other request type reads the whole body into memory as UTF-8; a gzip body has
		// already been wrapped by the response interceptor, so decompressed bytes are read here.
		default:
			// 解析返回结果
			jsonContent = EntityUtils.toString(response.getEntity(), "UTF-8");
			RKCloudLog.log(3, TAG, request.requesterId + " jsonContent : "
					+ jsonContent);

			// 设置返回结果
			result.setJsonResult(jsonContent);
			break;
		}

		return result;
	}

	/**
	 * 从HTTP的Response对象内读取文件内容的方式输入到本地
	 * 
	 * @param resp
	 *            HTTP内容对象
	 * @param type
	 *            请求类型
	 * @param requesterId
	 *            请求对象ID
	 * @param file
	 *            文件对象
	 * @param callback
	 *            下载进度回调
	 */
	static String parseToFile(HttpResponse resp, int type, String requesterId,
			File file, HttpCallback callback) throws IllegalStateException,
			IOException, JSONException
	{
		// An empty string comes back when there is no entity or no Content-Type, so the contains
		// check below never sees null.
		String contentType = getContentType(resp);
		RKCloudLog.log(
				Log.DEBUG,
				TAG,
				String.format(
						"parseToFile -- contentType=%s, requesterId=%s",
						contentType, requesterId));
		// A Content-Type containing json makes the body come back as text and writes no file; the
		// caller then gets the server's JSON instead of the errcode 0 object.
		if (contentType.contains("json"))
		{
			HttpEntity entity = resp.getEntity();
			return EntityUtils.toString(entity, "UTF-8");
		}

		// The expected length is taken from an Accept-Length header first, and from Content-Length
		// only when that is absent or 0. A non-numeric value throws NumberFormatException, which
		// processHttpResponse turns into result code 1.
		int fileLen = 0;
		Header[] allHheaders = resp.getAllHeaders();
		if (allHheaders != null && allHheaders.length > 0)
		{
			for (Header header : allHheaders)
			{
				if ("Accept-Length".equals(header.getName()))
				{
					fileLen = Integer.valueOf(header.getValue());
					break;
				}
			}
		}
		if (fileLen == 0)
		{
			allHheaders = resp.getHeaders(HTTP.CONTENT_LEN);
			if (allHheaders != null && allHheaders.length > 0)
			{
				fileLen = Integer.parseInt(allHheaders[0].getValue());
			}
		}

		RKCloudLog.log(Log.DEBUG, TAG, String.format(
				"parseToFile -- get file Length from header, length=%d",
				fileLen));
		// request.filePath must include a parent directory, because the temp file is created
		// beside the target.
		if (!file.getParentFile().exists())
		{
			file.getParentFile().mkdirs();
		}

		int total = 0;
		File savaFile = null;
		if (fileLen > 0)
		{
			// The temp name appends the current time in milliseconds and .tmp to the full target
			// path, so dir/a.jpg becomes dir/a.jpg<millis>.tmp in the same directory, and renameTo
			// stays within one filesystem.
			savaFile = new File(file.getAbsolutePath()
					+ System.currentTimeMillis() + ".tmp");
			if (!savaFile.exists())
			{
				savaFile.createNewFile();
			}

			FileOutputStream fos = new FileOutputStream(savaFile);
			InputStream inputStream = null;
			// A read or write that throws closes both streams and removes the temp file.
			boolean written = false;
			try
			{
				inputStream = resp.getEntity().getContent();

				int readLen = 0;
				byte[] buf = new byte[2 * 1024];
				// read returns -1 at end of stream, so zero-length reads keep the loop going;
				// total counts every byte written.
				while ((readLen = inputStream.read(buf)) >= 0)
				{
					total += readLen;

					fos.write(buf, 0, readLen);

					if (null != callback)
					{
						// Widening to long before multiplying keeps total * 100 from overflowing
						// int for files above about 21 MB; for example, 3 000 of 12 000 bytes
						// gives 25. The callback fires after every chunk, even when the percentage
						// has not changed.
						Progress prog = new Progress(type, requesterId, (int) ((long) total * 100
								/ fileLen));

						callback.onThreadProgress(prog);
					}
				}

				fos.flush();
				written = true;
			}
			finally
			{
				// This block runs on success and on failure, so both streams are closed either
				// way; on success the temp file stays for the rename below.
				closeStream(inputStream);
				closeStream(fos);
				if (!written)
				{
					savaFile.delete();
				}
			}
		}

		HttpEntity httpEntity = resp.getEntity();
		// Consuming the entity after the copy lets the pooled connection be reused before the
		// result is checked.
		closeHttpEntity(httpEntity);

		if (savaFile != null)
		{
			// Only a complete body replaces the target; a short one is deleted.
			boolean renameResult = total == fileLen && savaFile.renameTo(file);
			if (!renameResult)
			{
				RKCloudLog.log(Log.DEBUG, TAG, "download complete. rename to "
						+ file.getAbsolutePath() + " fail.");
				savaFile.delete();
				// A complete body whose rename failed throws here. A short body skips renameTo
				// through the && above and falls through to the size check below, which throws its
				// own message.
				if (total == fileLen)
				{
					throw new IOException("Download file failed, because rename failed.");
				}
			}
			savaFile = null;
		}

		RKCloudLog.log(Log.DEBUG, TAG, String.format(
				"parseToFile -- total=%d, fileLen=%d", total, fileLen));
		// A size mismatch fails the download, and so does a reply that gave no length, since
		// nothing was written for it.
		if (fileLen == 0 || total != fileLen)
		{
			// 说明下载文件失败
			throw new IOException(
					"Download file failed, because file size is error.");
		}

		// Success is reported as JSON text, so the Result holds JSON on both the file path and the
		// plain-body path.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("errcode", 0);
		return jsonObject.toString();
	}

	/**
	 * 获取请求内容的格式
	 * 
	 * @param response
	 * @return
	 */
	private static String getContentType(HttpResponse response)
	{
		String contentType = "";

		if (response != null)
		{
			HttpEntity entity = response.getEntity();
			// getContentType returns a Header, which is null when the server sent no Content-Type.
			if (entity != null && entity.getContentType() != null)
			{
				contentType = entity.getContentType().getValue();
			}
		}

		return contentType;
	}

	/**
	 * Http包装对象
	 */
	static class InflatingEntity extends HttpEntityWrapper
	{
		/**
		 * The response interceptor installs this wrapper when Content-Encoding lists gzip, so
		 * readers of the entity get decompressed bytes.
		 */
		public InflatingEntity(HttpEntity wrapped)
		{
			super(wrapped);
		}

		// 返回GZIPInputStream解压后的内容
		@Override
		public InputStream getContent() throws IOException
		{
			// Each call builds a new GZIPInputStream, which reads the gzip header from the wrapped
			// stream as it is constructed, so an empty or non-gzip body fails here with an
			// IOException.
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength()
		{
			// The decompressed size is unknown until the body is read, so -1 is reported; the
			// response's Content-Length header still gives the compressed size.
			return -1;
		}
	}

	/**
	 * 创建DefaultHttpClient
	 */
	static class InitHttpClient
	{
		private DefaultHttpClient client;

		InitHttpClient()
		{
			HttpParams params = new BasicHttpParams();
			// 设置无延迟
			params.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);
			params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			// With expect-continue off, POST bodies are sent at once instead of waiting for a 100
			// Continue reply.
			params.setBooleanParameter("http.protocol.expect-continue", false);
			HttpConnectionParams.setSocketBufferSize(params, 8192);

			// 设置连接池
			// Every route gets 20 connections, within the overall limit of 30 set below.
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20); // 设置请求并发数
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
			ConnManagerParams.setMaxTotalConnections(params, 30);

			// Only http on port 80 is registered unconditionally. https on 443 is added only if
			// the key store and socket factory below are built without an exception; otherwise
			// https URLs fail when their scheme is looked up.
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			try
			{
				// 处理ssl连接
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with null creates an empty key store, which is used only to construct
				// the base factory; SSLSocketFactoryImp takes its sockets from its own SSLContext.
				trustStore.load(null, null);

				SSLSocketFactory sf = new SSLSocketFactoryImp(trustStore);
				// Hostnames are checked against the certificate with the library's
				// browser-compatible verifier.
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				supportedSchemes
						.register(new Scheme("https", sf, 443));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// 新建请求请求管理对象
			final ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, supportedSchemes);
			

			// The thread-safe manager lets concurrent processRequest calls share this client, each
			// borrowing a pooled connection.
			client = new DefaultHttpClient(ccm, params);

			// 设置重试策略
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
			// 设置接口接收gzip信息
			client.addRequestInterceptor(new HttpRequestInterceptor()
			{
				@Override
				public void process(final HttpRequest request,
						final HttpContext context)
				{
					// Accept-Encoding: gzip is added only when the request has not set the header
					// itself, so an explicit value is kept.
					if (!request.containsHeader(HEADER_ACCEPT_ENCODING))
					{
						request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
					}
				}
			});

			// 解压接口返回的数据
			client.addResponseInterceptor(new HttpResponseInterceptor()
			{
				@Override
				public void process(HttpResponse response, HttpContext context)
				{
					final HttpEntity entity = response.getEntity();
					// A reply without a body, such as 204 or 304, has no entity to unzip.
					final Header encoding = entity == null ? null : entity.getContentEncoding();
					if (encoding != null)
					{
						for (HeaderElement element : encoding.getElements())
						{
							// Any element named gzip, in any letter case, triggers wrapping; other
							// encodings such as deflate pass through unchanged.
							if (element.getName().equalsIgnoreCase(ENCODING_GZIP))
							{
								response.setEntity(new InflatingEntity(response.getEntity()));
								break;
							}
						}
					}
				}
			});
			client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy(){
				@Override
				public long getKeepAliveDuration(HttpResponse response,
						HttpContext context) {
					// Every connection may stay idle in the pool for up to 30 000 ms, whatever
					// Keep-Alive header the server sent.
					return (30*1000);
				}});
		}

		DefaultHttpClient get()
		{
			return client;
		}
	}

	/**
	 * HTTPS支持
	 */
	static class SSLSocketFactoryImp extends SSLSocketFactory
	{
		/**
		 * Each factory owns its own TLS context, and both createSocket overrides take their
		 * sockets from it.
		 */
		final SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryImp(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException
		{
			super(truststore);

			// 使用系统默认的证书校验
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted certificates.
			trustManagerFactory.init((KeyStore) null);

			// With no key managers, no client certificate is offered; the null random source lets
			// the context use its default.
			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException
		{
			// TLS is layered over a socket that is already connected; autoClose decides whether
			// closing the TLS socket also closes the one underneath.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException
		{
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * 处理http请求
	 * @param req
	 * @return
	 */
	public static Result processRequest(final Request req) {
		// This object is returned unchanged when req.method is neither POST nor GET. Every
		// exception path also keeps it and sets result code 1.
		Result result = new Result(req.extraData, req.type, req.requesterId);
		HttpResponse httpResp = null;

		try
		{
			RKCloudLog.log(Log.DEBUG, TAG, String.format("processRequest-requestid:%s---url:%s%s", 
					req.requesterId, req.method == Request.Method.GET ? "" : req.host.toHostString(), req.url));
			if (req.method == Request.Method.POST)
			{
				HttpPost httpPost = new HttpPost(req.url);
				// Timeouts are set on the request-level parameters as well as on the client by
				// getHttpClient, with the same values of 32 000 ms read and 10 000 ms connect.
				HttpParams httpParams = CommonHttpParams.getInstance().getHttpParams();
				HttpConnectionParams.setSoTimeout(httpParams, SEND_REQUEST_TIMEOUT_TIME*1000);
				HttpConnectionParams.setConnectionTimeout(httpParams, 10*1000);
				httpPost.setParams(httpParams);
				
				// Any attached file switches the body to multipart: every param goes as a UTF-8
				// text part, followed by each file. With no files the params go as a URL-encoded
				// UTF-8 form.
				if (req.files != null && req.files.size() != 0)
				{
					//设置请求的数据
					BaseCustomMultipartEntity.UploadProgressListener uploadProgressListener = new BaseCustomMultipartEntity.UploadProgressListener()
					{
						public long totalUploadFilesSize = 0; //上传总文件大小
						public long processValue = 0; //已处理的进度
						@Override
						public void setTotalUploadFilesSize(long totalUploadFilesSize) {
							this.totalUploadFilesSize = totalUploadFilesSize;
						}
					
						@Override
						public void progress(long num) {
							if(req.mHttpCallback != null){
								// num is the number of bytes sent so far, so 512 of 2 048 gives
								// 25. Integer division already floors, and only a changed
								// percentage reaches the callback.
								int progressValue = (int) Math.floor((num * 100 / totalUploadFilesSize));
								
								//进度最大为100
								progressValue = progressValue > 100 ? 100 : progressValue;
								if(progressValue != processValue){
									processValue = progressValue;
									req.mHttpCallback.onThreadProgress(new Progress(req.type, req.requesterId, progressValue));
								}
							}
						}
					};
			        BaseCustomMultipartEntity entity = new BaseCustomMultipartEntity(uploadProgressListener);
					//先传送字符串字段
					for (String key : req.params.keySet())
					{
						String value = req.params.get(key);
						RKCloudLog.log(3, TAG, String.format("processRequest---requestid:%s-----%s/%s:%s", req.requesterId,req.url,key,value));
						StringBody strBody = new StringBody(value, Charset.forName("UTF-8"));
						entity.addPart(key, strBody);
					}
					
					//传送文件
					for (String key : req.files.keySet())
					{
						File file = req.files.get(key);
						FileBody fileBody = new FileBody(file);
						entity.addPart(key, fileBody);
						RKCloudLog.log(3, TAG, String.format("processRequest---requestid:%s---File--%s : %s", req.requesterId, key, file.getPath()));
					}
			        // This must run after every addPart call, because the length is read from the
			        // finished entity.
			        uploadProgressListener.setTotalUploadFilesSize(entity.getContentLength()); //设置请求时要上传的文件大小，上传文件大小包含各种字段
			        RKCloudLog.log(3, TAG, String.format("processRequest----requestid:%s------totalFileSize=%s", req.requesterId, entity.getContentLength()));
					httpPost.setEntity(entity);
				}
				else
				{
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					for (String key : req.params.keySet())
					{
						String value = req.params.get(key);
						RKCloudLog.log(3, TAG, String.format("processRequest---requestid:%s-----%s/%s:%s", req.requesterId,req.url,key,value));
						list.add(new BasicNameValuePair(key, value));
					}
					UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(list,
							HTTP.UTF_8);
					httpPost.setEntity(uefEntity);
				}
				// The request is registered just before execution so cancelRequest can abort it
				// while it runs.
				RUN_REQUEST.put(req.requesterId, httpPost);
				DefaultHttpClient httpClient = getHttpClient(SEND_REQUEST_TIMEOUT_TIME);
				// POST targets req.host explicitly, which is why the log line above prefixes the
				// host; GET relies on req.url being absolute.
				httpResp = httpClient.execute(req.host, httpPost);
				result = processHttpResponse(req,httpResp);
			}
			else if (req.method == Request.Method.GET){
				HttpGet httpGet = new HttpGet(req.url);
				RUN_REQUEST.put(req.requesterId, httpGet);
				DefaultHttpClient httpClient = getHttpClient(SEND_REQUEST_TIMEOUT_TIME);
				httpResp = httpClient.execute(httpGet);
				result = processHttpResponse(req, httpResp);
			}
		}
		catch (ClientProtocolException e)
		{
			// All three catch blocks set result code 1 and differ only in their log text.
			RKCloudLog.log(Log.WARN,TAG, String.format("processRequest-----requestid:%s-------ClientProtocolException info=%s", req.requesterId, e.getMessage()), e);
			result.setResultCode(1);	
		} catch (NumberFormatException e) {
			RKCloudLog.log(Log.WARN,TAG, String.format("processRequest------requestid:%s--------NumberFormatException info=%s", req.requesterId, e.getMessage()), e);
			result.setResultCode(1);
		}
		catch (Exception e)
		{
			RKCloudLog.log(Log.WARN,TAG, String.format("processRequest------requestid:%s--------Exception info=%s", req.requesterId, e.getMessage()), e);
			result.setResultCode(1);	
		}
		finally
		{
			// Consuming the entity returns the connection to the pool even when processing failed.
			if(httpResp != null){
				HttpUtil.closeHttpEntity(httpResp.getEntity());
			}
			
			RUN_REQUEST.remove(req.requesterId);
		}
		
		return result;
	}

	/**
	 * 处理http响应
	 * @param req
	 * @param httpResp
	 * @return
	 */
	private static Result processHttpResponse(Request req , HttpResponse httpResp){
		// Only 200 reaches process; 404 maps to result code 4, and every other status, 408
		// included, maps to 1.
		Result result = new Result(req.extraData, req.type, req.requesterId);
		int retCode = httpResp.getStatusLine().getStatusCode();
		//记录http返回码
		result.setHttpCode(retCode);
		if (HttpStatus.SC_OK == retCode)
		{
			try
			{
				result = process(req, httpResp);
			}
			catch (Exception e)
			{
				// When process throws, for example on a size mismatch in parseToFile, result is
				// still the object above, so it keeps the recorded HTTP code 200 and gets code 1.
				result.setResultCode(1);
				RKCloudLog.log(Log.WARN,TAG,
						String.format(
								"processHttpResponse -------requestid=%s--------------- Exception info=%s",
								req.requesterId, e.getMessage()), e);
			}
		}
		else if(HttpStatus.SC_NOT_FOUND == retCode)
		{//说明当前请求的url路径错误，404.
			result.setResultCode(4);
			RKCloudLog.log(Log.WARN,TAG, String.format("processRequest----requestid:%s------httpResp.getStatusLine=%s", req.requesterId, httpResp.getStatusLine()));
		}
		else if(HttpStatus.SC_REQUEST_TIMEOUT == retCode)
		{
			// 请求超时
			result.setResultCode(1);
			RKCloudLog.log(Log.WARN,TAG, String.format("processRequest----requestid:%s------httpResp.getStatusLine=%s", req.requesterId, httpResp.getStatusLine()));
		}
		else
		{
			//除上述几种情况之外均按照错误处理
			result.setResultCode(1);
			RKCloudLog.log(Log.WARN,TAG, String.format("processRequest----requestid:%s------httpResp.getStatusLine=%s", req.requesterId, httpResp.getStatusLine()));
		}
		
		return result;
	}
	
	/**
	 * 关闭http连接，释放资源
	 * @param httpEntity
	 */
	public static void closeHttpEntity(HttpEntity httpEntity){
		// Null is ignored. For a streaming entity the content stream is closed first, then
		// consumeContent releases the entity. IOExceptions from either step are only logged at
		// debug level, so callers in finally blocks are not interrupted.
		if (httpEntity != null)
		{
			if (httpEntity.isStreaming())
			{
				InputStream inStream;
				try
				{
					// getContent can itself throw, and that case is logged like a close failure.
					inStream = httpEntity.getContent();
					closeStream(inStream);
				}
				catch (IOException e)
				{
					RKCloudLog.log(Log.DEBUG, TAG, "closeHttpEntity -- close stream is failed, exception info="+e.getMessage());
				}
			}
			try
			{
				httpEntity.consumeContent();
			}
			catch (IOException e)
			{
				RKCloudLog.log(Log.DEBUG, TAG, "closeHttpEntity -- release link is failed, exception info="+e.getMessage());
			}
			httpEntity = null;
		}
	}
	
	/**
	 * 关闭流对象
	 * 
	 * @param stream
	 */
	private static void closeStream(Closeable stream)
	{
		// Null is ignored and close errors are swallowed, so the finally block in parseToFile
		// still closes the second stream when the first close fails.
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{

			}
			stream = null;
		}
	}

}
