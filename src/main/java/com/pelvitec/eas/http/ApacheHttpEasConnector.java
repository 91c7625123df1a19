/*
 * Sends ActiveSync requests through Apache HttpClient and turns the results and failures into
 * Response objects and ConnectorException codes. execute checks the disconnect flags and builds
 * the URI from the request's UrlBuilder. It then makes a POST for version 1 or an OPTIONS request
 * for version 2, applies the headers, and runs the request on a client built for that call over
 * one shared connection manager, created lazily. Registered RequestListeners hear when a request
 * starts and finishes, and the optional RequestLifecycle wraps each attempt. close sets the
 * shutdown flag and shuts the pool down, and setKeepAlive(false) also makes execute fail.
 */
package com.pelvitec.eas.http;

import com.pelvitec.activesync.http.ConnectorException;
import com.pelvitec.activesync.http.Entity;
import com.pelvitec.activesync.http.HttpClient2;
import com.pelvitec.activesync.http.HttpHeader;
import com.pelvitec.activesync.http.Request;
import com.pelvitec.activesync.http.RequestListener;
import com.pelvitec.activesync.http.Response;
import com.pelvitec.activesync.http.UrlBuilder;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.eas.EasException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApacheHttpEasConnector
  implements HttpClient2
{
	/**
	 * Package-visible so RequestAborter can log through it.
	 */
	Logger2 logger;
	/**
	 * RequestListener instances notified around each HTTP execution; addListener never stores
	 * null.
	 */
	private List trafficObservers = new ArrayList();
	private boolean shutdown = false;

	/**
	 * Built on first use by createConnectionManager and shared by every client created afterwards;
	 * close resets it to null.
	 */
	private ClientConnectionManager connManager = null;
	
	// Enables us to disable the connector in cases where there is no network access
	private boolean networkAvailable = true;

	/**
	 * Backs the TLS context of the httpts scheme; TrustAllManager's check methods accept any
	 * certificate chain.
	 */
	private static final TrustManager[] trustManagers = { new TrustAllManager() };
	
	/**
	 * Optional; each hook call is guarded against null.
	 */
	private RequestLifecycle listener;
	
	public ApacheHttpEasConnector(Logger2 logger, RequestLifecycle requestLifecycle)
	{
		this.logger = logger;
		listener = requestLifecycle;
	}

	@Override
	public Response execute(Request request, int timeout) throws ConnectorException
	{
	    UrlBuilder urlBuilder;
	    HttpRequestBase httpRequest = null;
	    HttpClient httpClient = null;
	    Response response = null;

		// Either flag stops the call before any hook, listener or network work; for example, after
		// close() the message reads "Disconnected because of shutdown".
		if(!networkAvailable || shutdown) 
			throw new ConnectorException(EasException.CODE_DISCONNECTED, "Disconnected because of "+(!networkAvailable?"network unavailable":shutdown?"shutdown":"?"));
			
		urlBuilder = request.getUrlBuilder();
		if(urlBuilder != null)
		{
			try
			{
				// Called inside the try, so the finally block runs afterRequest on every exit path
				// from here on.
				if(listener!=null)
					listener.beforeRequest();
				
				String queryString = urlBuilder.buildQuery(request);
				logger.debug("ApacheHttpClientEasConnector", "EAS HTTP URI='"+queryString+"'");
				URI uri = URI.create(queryString);
	
				// Version 1 becomes a POST that carries the entity, and version 2 becomes a
				// bodyless OPTIONS request.
				if(request.getVersion() == 1)
				{
					HttpPost httpPost = new HttpPost(uri);
		
					httpRequest = httpPost;
					
					Entity entity = request.getEntity();
					if(entity != null)
					{
						// createEntity returns null for content types it does not handle, and the
						// POST then goes out without a body.
						httpPost.setEntity(createEntity(entity));
					}
				}
				else if(request.getVersion() == 2)
				{
					httpRequest = new HttpOptions(uri);
				}
	
				applyHeaders(httpRequest, request.getHeaders());
	
				// A new client is built on each call with this call's read timeout, but all
				// clients share the single connection manager and its pool.
				httpClient = createHttpClient(timeout);
				// Lets the request's owner cancel the HTTP call while it is in flight; an aborted
				// request's IOException is rethrown below without a retry.
				request.setCallback(new RequestAborter(this, httpRequest));
	
				// Observers hear of the start before execution; onFinish is sent only after a
				// response arrives, not when execution throws.
				for (int i = 0; i < trafficObservers.size(); i++) ((RequestListener)trafficObservers.get(i)).onRequestStart();
	
				HttpResponse httpResponse;
				try 
				{
					httpResponse = httpClient.execute(httpRequest);
					for (int i = 0; i < trafficObservers.size(); i++) 
						((RequestListener)trafficObservers.get(i)).onFinish();
				} 
				catch(IOException e)
				{
					// A deliberate cancel is never retried.
					if(httpRequest.isAborted()) throw e;
					
					// Only these two exact messages count as a failed reuse of a pooled connection
					// and trigger exactly one re-execution; if the retry fails, the error goes to
					// the outer catch blocks.
					if("Connection already shutdown".equals(e.getMessage())
							|| "SSL shutdown failed: I/O error during system call, Broken pipe".equals(e.getMessage()))
					{
						LoggerRegistry.getDefaultLogger().debug("ApacheHttpClientEasConnector", "Connection reuse failed with: "+e.getMessage()+" -> re-executing request");
						httpResponse = httpClient.execute(httpRequest);
						for (int i = 0; i < trafficObservers.size(); i++) 
							((RequestListener)trafficObservers.get(i)).onFinish();
					}
					else
						throw e;
				}
	
				// Copies the status and every header into the Response; the body is wrapped but
				// not read, so the caller must read or close it.
				response = new Response();
				response.setStatus(httpResponse.getStatusLine().getStatusCode());
				Header[] headers = httpResponse.getAllHeaders();
				for (Header header : headers)
				{
				    response.addHeader(new HttpHeader(header.getName(), header.getValue()));
				}
				HttpEntity httpEntity = httpResponse.getEntity();
				if(httpEntity != null)
				{
				    // The Content-Encoding header, if present, lets the wrapper decide whether to
				    // gunzip the stream.
				    response.setEntity(new ResponseEntityWrapper(httpEntity, response.getHeader("Content-Encoding")));
				}
	
				// A provisioning-required status consumes the body so the connection can return to
				// the pool, then ends as an account-blocked error instead of a response.
				if(response.getStatus() == EasException.CODE_HTTP_PROVISIONING_REQUIRED)
				{
					if(httpEntity != null)
						httpEntity.consumeContent();
					throw new ConnectorException(EasException.CODE_ACCOUNT_BLOCKED, "Account blocked");
				}
				
			}
			catch (UnsupportedEncodingException e)
			{
				throw new ConnectorException(EasException.CODE_UNSUPPORTED_ENCODING_EXCEPTION, e);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new ConnectorException(EasException.CODE_NO_SUCH_ALGORITHM_EXCEPTION, e);
			}
			catch (KeyManagementException e)
			{
				throw new ConnectorException(EasException.CODE_UNKNOWN_KEY_MANAGEMENT_EXCEPTION, e);
			}
			catch (SSLException sslException)
			{
				// SSLException must be caught before IOException. Certificate failures are split
				// by message: text containing "ot trusted" gets the not-trusted code, and other
				// certificate or peer-unverified failures get the general certificate code.
				if(sslException.getCause() instanceof CertificateException || sslException instanceof SSLPeerUnverifiedException)
				{
					if(containsText(sslException.getMessage(), "ot trusted"))
						throw new ConnectorException(EasException.CODE_CERTIFICATE_NOT_TRUSTED_EXCEPTION, sslException);
					else
						throw new ConnectorException(EasException.CODE_CERTIFICATE_EXCEPTION, sslException);
				}
				else
					throw new ConnectorException(EasException.CODE_UNKNOWN_SSL_EXCEPTION, sslException);
			}
			catch (HttpHostConnectException connectException)
			{
				// A refused connection maps to the invalid-sync-URL code, and other connect
				// failures map to the generic I/O code.
				if(containsText(connectException.getMessage(), "refused"))
					throw new ConnectorException(EasException.CODE_INVALID_SYNC_URL, connectException);
				else
					throw new ConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, connectException);
			}
			catch(UnknownHostException e)
			{
				throw new ConnectorException(EasException.CODE_INVALID_SYNC_URL, e);
			}
			catch (IOException e)
			{
				// Reached only by IOExceptions that the more specific catches above did not match;
				// a message containing "SSL handshake failure:" is treated as a bad URL.
				if(containsText(e.getMessage(), "SSL handshake failure:"))
					throw new ConnectorException(EasException.CODE_INVALID_SYNC_URL, e);
				else
					throw new ConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, e);
			}
			finally
			{
				// Runs on success and on every exception, pairing with beforeRequest.
				if(listener!=null)
					listener.afterRequest();
			}
		}
		else
		{
		    // A request without a UrlBuilder fails before any hook or listener runs.
		    throw new ConnectorException(EasException.CODE_CONNECTION_INFO_NOT_DEFINED, "Connection info not defined");
		}

		
		return response;
	}

	/**
	 * Substring test that tolerates null exception messages; for example, containsText(null,
	 * "refused") returns false.
	 */
	private boolean containsText(String str, String text)
	{
		return str != null && str.indexOf(text) != -1;
	}
	
	@Override
	public Response execute(Request request) throws ConnectorException
	{
		// Default read timeout of 240000 ms, which is four minutes.
		return execute(request, 240000);
	}

	/**
	 * Chooses the body type from the content's runtime class: String, byte array, InputStream or
	 * File; any other class, including null content, gives null.
	 */
	private HttpEntity createEntity(Entity entity) throws IOException, ConnectorException
	{
	    Object content = entity.getContent();
		HttpEntity result = null;
		
		if(content instanceof String)
		    result = new StringEntity((String)content);
		else if(content instanceof byte[])
		    result = new ByteArrayEntity((byte[])content);
		else if(content instanceof InputStream)
		{
	        InputStreamEntity is = new InputStreamEntity((InputStream)content, entity.getLength());
	        // BufferedHttpEntity reads the stream into memory and makes the body repeatable, so
	        // the reuse retry in execute can send it again.
	        result = new BufferedHttpEntity(is);
		}
		else if(content instanceof File)
		{
			// Files are sent with the content type multipart/mixed.
			result = new FileEntity((File)content, "multipart/mixed");
		}
		return result;
	}

	/**
	 * Uses setHeader, so a later header with the same name replaces an earlier one; Authorization
	 * values are sent but left out of the debug log.
	 */
	private void applyHeaders(HttpRequestBase httpRequest, List headers)
	{
		if (headers != null)
		{
			HttpHeader header;
			for (int i = 0; i < headers.size(); i++){
				header = (HttpHeader)headers.get(i);
			    if(!"Authorization".equalsIgnoreCase(header.getName()))
			    	logger.debug("ApacheHttpClientEasConnector", "  EAS HTTP header='" + header.getName() + "', value='"+header.getValue()+"'");
			    httpRequest.setHeader(header.getName(), header.getValue());
			}
		}
	}

	private HttpClient createHttpClient(int timeout) throws NoSuchAlgorithmException, KeyManagementException
	{
		BasicHttpParams params = new BasicHttpParams();
		// The connect timeout is fixed at 120000 ms; only the socket read timeout follows the
		// caller.
		HttpConnectionParams.setConnectionTimeout(params, 120000);
		HttpConnectionParams.setSoTimeout(params, timeout);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Also waits at most 120000 ms for a free pooled connection.
		ConnManagerParams.setTimeout(params, 120000L);

		return new EasHttpClient(createConnectionManager(), params);
	}

	/**
	 * Public and static so it can be replaced; it is read only when a connection manager is built.
	 */
	public static ConnPerRoute maxConnPerRoute = new MaxConnPerRouteLimit();
	
	/**
	 * Builds the scheme registry and the thread-safe pool once and caches them; later calls return
	 * the same manager until close clears it.
	 */
	private ClientConnectionManager createConnectionManager() throws NoSuchAlgorithmException, KeyManagementException
	{
		if(connManager == null)
		{
			SchemeRegistry sreg = new SchemeRegistry();
			sreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// The https scheme uses the library's standard SSL factory, wrapped so that handshakes
			// are logged.
			LayeredSocketFactory sf = new HandshakeLoggingSocketFactory(logger, SSLSocketFactory.getSocketFactory());
			sreg.register(new Scheme("https", sf, 443));

			SSLContext context;
			// The custom httpts scheme, also on port 443, uses a TLS context set up with
			// TrustAllManager and a factory that accepts any host name, wrapped for handshake
			// logging as well.
			context = SSLContext.getInstance("TLS");
			context.init(null, trustManagers, null);
			sf = new HandshakeLoggingSocketFactory(logger, new AllowAllSslSocketFactory(context.getSocketFactory()));
			sreg.register(new Scheme("httpts", sf, 443));

			HttpParams params = new BasicHttpParams();
			// The pool allows 25 connections in total and the limit from maxConnPerRoute, 8 by
			// default, per route.
			params.setIntParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 25);
			params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, maxConnPerRoute);
			connManager = new ThreadSafeClientConnManager(params, sreg);
		}

		return connManager;
	}

	@Override
	public void close()
	{
		// Setting the flag makes every later execute call fail at its first check.
		shutdown = true;
		if(connManager != null)
		{
			connManager.shutdown();
			// Cleared so that a later createConnectionManager call would build a new pool instead
			// of reusing the shut-down one.
			this.connManager = null;
		}
	}

	@Override
	public void addListener(RequestListener requestListener)
	{
		// A null listener is logged with a stack trace and not added.
		logger.debug("ApacheHttpClientEasConnector", "Setting EAS traffic observer: "+(requestListener==null?"NULL":requestListener.toString()));
		if(requestListener!=null)
			trafficObservers.add(requestListener);
		else
			logger.verbose("ApacheHttpClientEasConnector", "Setting NULL EAS traffic observer!", new Exception());
	}

	@Override
	public void removeListener(RequestListener requestListener)
	{
		// ArrayList.remove drops only the first matching entry, so a listener added twice must be
		// removed twice.
		trafficObservers.remove(requestListener);
	}

	/**
	 * Passing false makes each execute call fail with the disconnected code until true is passed
	 * again.
	 */
	@Override
	public void setKeepAlive(boolean keepAlive)
	{
		// Indirectly let's us know when we have network access
		networkAvailable = keepAlive;
	}

}
