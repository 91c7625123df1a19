/*
 * Sends Exchange ActiveSync requests over Apache HttpClient and turns the outcome into an
 * EasResponse or an EasConnectorException carrying an EasException code. sendRequest first checks
 * the network and shutdown flags. It then builds a POST or OPTIONS request from the request's
 * connection info, entity and headers, and runs it through a client created on each call over one
 * shared connection manager that is built on first use. Registered traffic observers are told
 * before the send and after the response. An optional lock is held for the whole exchange.
 * shutdown closes the connection manager and makes every later send fail, and networkAvailable
 * sets a flag that each send checks.
 */
package com.pelvitec.eas.network.impl.android.apache;

import com.pelvitec.activesync.http.HttpHeader;
import com.pelvitec.activesync.logging.LoggerRegistry;
import com.pelvitec.activesync.logging.Logger2;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.ConnectionInfo;
import com.pelvitec.eas.network.EasConnector;
import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.network.EasEntity;
import com.pelvitec.eas.network.EasHeader;
import com.pelvitec.eas.network.EasRequest;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.network.EasTrafficObserver;
import com.pelvitec.eas.network.IAbortable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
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

public class ApacheHttpClientEasConnector implements EasConnector {

	private static final String TAG = "ApacheHttpClientEasConnector";

	/**
	 * Timeout in milliseconds (120 s), used in getHttpClient both for opening the TCP connection
	 * and for waiting to get a pooled connection.
	 */
	public final static int CONNECTION_TIMEOUT = 120000;
	/**
	 * Default socket read timeout (240 s), used by the single-argument sendRequest.
	 */
	public final static int COMMAND_TIMEOUT = 240000;

	/** Contains registered EAS observers. */
	private List<EasTrafficObserver> mTrafficObservers = new ArrayList<EasTrafficObserver>();

	private static final TrustManager[] INSECURE_TRUST_MANAGER = new TrustManager[] { new X509TrustManager() {
		public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	} };

	private Logger2 mLogger;

	/**
	 * Null when built with the logger-only constructor, in which case sendRequest runs without any
	 * locking.
	 */
	private ILock mLock;

	/**
	 * Set by shutdown and never cleared in this class, so once it is set every sendRequest throws
	 * CODE_DISCONNECTED.
	 */
	private boolean mShutdown = false;

	/**
	 * Limits the number of concurrent connections per route to 8.
	 */
	public static ConnPerRoute sConnPerRoute = new ConnPerRoute() {

		@Override
		public int getMaxForRoute(HttpRoute route) {
			// Returns the same limit of 8 for every route, inside the overall cap of 25
			// connections set in getClientConnectionManager.
			return 8;
		}
	};

	/**
	 * Client connection manager. Lazily created and reset to null by
	 * shutdown().
	 */
	private ClientConnectionManager mClientConnectionManager = null;

	/**
	 * Written only by networkAvailable; while it is false, sendRequest throws before building any
	 * request.
	 */
	private boolean mNetworkAvailable = true;

	public ApacheHttpClientEasConnector(Logger2 logger, ILock lock) {
		mLogger = logger;
		mLock = lock;
	}

	public ApacheHttpClientEasConnector(Logger2 logger) {
		this(logger, null);
	}

	@Override
	public EasResponse sendRequest(EasRequest request, int timeOut) throws EasConnectorException {
		// The network flag is tested first, so when both flags block the call the message says
		// "network unavailable".
		if (!mNetworkAvailable || mShutdown) {
			throw new EasConnectorException(
					EasException.CODE_DISCONNECTED,
					"Disconnected because of "
							+ ((!mNetworkAvailable) ? "network unavailable" : (mShutdown) ? "shutdown" : "?"));
		}
		ConnectionInfo connect = request.getConnectionInfo();
		if (connect == null) {
			throw new EasConnectorException(EasException.CODE_CONNECTION_INFO_NOT_DEFINED, "Connection info not defined");
		}
		try {
			// The lock is taken inside the try so that the finally block releases it on every
			// exit, including the account-blocked throw and all mapped exceptions.
			if (mLock != null) {
				mLock.acquire();
			}

			String uriStr = connect.makeUriString(request);
			mLogger.d(TAG, "EAS HTTP URI='" + uriStr + "'");
			// URI.create throws an unchecked IllegalArgumentException for a malformed string, and
			// none of the catch clauses below map it.
			final URI uri = URI.create(uriStr);
			final HttpRequestBase httpRequest;

			// Type 1 becomes a POST with an optional body and type 2 becomes an OPTIONS request.
			if (request.getType() == 1) {
				HttpPost httpPost = new HttpPost(uri);
				EasEntity e = request.getEntity();
				if (e != null) {
					// makeHttpEntity returns null for unsupported content types, which leaves the
					// POST without a body.
					httpPost.setEntity(makeHttpEntity(e));
				}
				httpRequest = httpPost;
			} else if (request.getType() == 2) {
				httpRequest = new HttpOptions(uri);
			} else {
				httpRequest = null;
			}

			setHttpHeaders(httpRequest, request.getHeaders());

			final HttpClient httpClient = getHttpClient(timeOut);
			// Lets another thread cancel the request while it is running; the request variable is
			// final so the anonymous class can capture it.
			request.setAborter(new IAbortable() {
				@Override
				public void abort() {
					if (mLogger != null) {
						mLogger.d(TAG, "aborting pending HTTP request");
					}
					httpRequest.abort();
				}
			});

			// Notify EAS traffic observers about request being send.
			for (EasTrafficObserver observer : mTrafficObservers) {
				observer.requestSend();
			}

			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpRequest);
				// Notify EAS traffic observers about response received.
				for (EasTrafficObserver observer : mTrafficObservers) {
					observer.responseReceived();
				}
			} catch (IOException e) {
	            // A second attempt is made only when the request was not aborted and the message
	            // exactly matches one of two stale-connection texts. Any other IOException is
	            // rethrown to the mapping below. A failure of the second attempt is not retried,
	            // and observers are not sent responseReceived for it.
	            if (httpRequest.isAborted() || (!"Connection already shutdown".equals(e.getMessage()) && !"SSL shutdown failed: I/O error during system call, Broken pipe".equals(e.getMessage()))) {
	                throw e;
	            }
	            LoggerRegistry.getDefaultLogger().d(TAG, "Connection reuse failed with: " + e.getMessage() + " -> re-executing request");
				httpResponse = httpClient.execute(httpRequest);
			}
			EasResponse response = new EasResponse();
			response.setCode(httpResponse.getStatusLine().getStatusCode());
			for (Header h : httpResponse.getAllHeaders()) {
				response.addHeader(new EasHeader(h.getName(), h.getValue()));
			}
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				// The raw entity is wrapped together with the response's Content-Encoding header,
				// and the body is left unread for the caller.
				response.setEntity(new ApacheHttpEntityWrapper(entity, response.getHeaderByName("Content-Encoding")));
			}

			// HTTP code 449 means the server has blocked the account.
			if (response.getCode() == EasException.CODE_HTTP_PROVISIONING_REQUIRED) {
				// Reading out the body returns the connection to the pool before throwing; a
				// failure while doing so is ignored, so the account-blocked error is what the
				// caller sees.
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (IOException ignored) {
					}
				}
				throw new EasConnectorException(EasException.CODE_ACCOUNT_BLOCKED, "Account blocked");
			}

			return response;
		} catch (UnsupportedEncodingException e) {
			throw new EasConnectorException(EasException.CODE_UNSUPPORTED_ENCODING_EXCEPTION, e);
		} catch (NoSuchAlgorithmException e) {
			throw new EasConnectorException(EasException.CODE_NO_SUCH_ALGORITHM_EXCEPTION, e);
		} catch (KeyManagementException e) {
			throw new EasConnectorException(EasException.CODE_UNKNOWN_KEY_MANAGEMENT_EXCEPTION, e);
		} catch (SSLException e) {
			// A certificate problem is recognised by its cause or by the peer-unverified type. A
			// message containing "ot trusted" (matching both "not trusted" and "Not trusted")
			// gives the not-trusted code; any other message gives the general certificate code.
			if ((e.getCause() instanceof CertificateException) || (e instanceof SSLPeerUnverifiedException)) {
				if (containsSubstr(e.getMessage(), "ot trusted")) {
					throw new EasConnectorException(EasException.CODE_CERTIFICATE_NOT_TRUSTED_EXCEPTION, e);
				}

				throw new EasConnectorException(EasException.CODE_CERTIFICATE_EXCEPTION, e);
			}

            throw new EasConnectorException(EasException.CODE_UNKNOWN_SSL_EXCEPTION, e);
		} catch (HttpHostConnectException e) { // Host connect exception
			// For example "Connect to host:443 refused" maps to CODE_INVALID_SYNC_URL, while other
			// connect failures such as timeouts map to CODE_UNKNOWN_IO_EXCEPTION.
			if (containsSubstr(e.getMessage(), "refused")) {
				// Connect to <server>:<port> refused
				throw new EasConnectorException(EasException.CODE_INVALID_SYNC_URL, e);
			}

			throw new EasConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, e);
		} catch (UnknownHostException e) { // Host lookup exception
			throw new EasConnectorException(EasException.CODE_INVALID_SYNC_URL, e);
		} catch (IOException e) {
			// Handshake failures reported as a plain IOException rather than an SSLException are
			// also treated as a wrong sync URL.
			if (containsSubstr(e.getMessage(), "SSL handshake failure:")) {
				throw new EasConnectorException(EasException.CODE_INVALID_SYNC_URL, e);
			}

			throw new EasConnectorException(EasException.CODE_UNKNOWN_IO_EXCEPTION, e);
		} finally {
			if (mLock != null) {
				mLock.release();
			}
		}
	}

	/**
	 * Checks whether a string contains a substring.
	 * 
	 * @param where
	 *            where to search
	 * @param what
	 *            what to search
	 * @return true if search pattern found, otherwise false if not found or
	 *         where is null.
	 */
	private boolean containsSubstr(final String where, final String what) {

		// A null where gives false instead of throwing.
		return ((where != null) && (where.indexOf(what) != -1));
	}

	@Override
	public EasResponse sendRequest(EasRequest request) throws EasConnectorException {
		// Uses COMMAND_TIMEOUT as the socket read timeout.
		return sendRequest(request, COMMAND_TIMEOUT);
	}

	/**
	 * Converts the EAS entity into an HTTP entity.
	 * 
	 * @param entity
	 * @return the HTTP entity, or null if the content type is not supported
	 * @throws EasConnectorException
	 */
	private HttpEntity makeHttpEntity(EasEntity entity) throws EasConnectorException, IOException {
		// Picks the entity type from the runtime class of the content; null or any other type
		// gives a null entity.
		Object content = entity.getContent();
		HttpEntity httpEntity = null;
		if (content instanceof String) {
			httpEntity = new StringEntity((String) content);
		} else if (content instanceof byte[]) {
			httpEntity = new ByteArrayEntity((byte[]) content);
		} else if (content instanceof InputStream) {
			httpEntity = new InputStreamEntity((InputStream) content, entity.getContentLength());
			// BufferedHttpEntity reads the whole stream into memory so the entity becomes
			// repeatable, which lets the same request be sent again on the retry path in
			// sendRequest.
			httpEntity = new BufferedHttpEntity(httpEntity);
		} else if (content instanceof File) {
			// File content is always sent with the fixed content type multipart/mixed.
			httpEntity = new FileEntity((File) content, "multipart/mixed");
		}
		return httpEntity;
	}

	private void setHttpHeaders(HttpRequestBase httpRequest, List<EasHeader> headers) {
		if (headers != null) {
			for (EasHeader h : headers) {
				// Authorization values are kept out of the debug log but are still set on the
				// request; setHeader replaces an earlier header of the same name, so for duplicate
				// names the last value wins.
				if (!("Authorization".equalsIgnoreCase(h.getName()))) {
					mLogger.d(TAG, "  EAS HTTP header='" + h.getName() + "', value='" + h.getValue() + "'");
				}

				httpRequest.setHeader(h.getName(), h.getValue());
			}
		}
	}

	/**
	 * Fresh params and a fresh client are made on each call and only the read timeout changes,
	 * while the shared connection manager lets pooled connections be reused across calls.
	 */
	private HttpClient getHttpClient(int timeOut) throws NoSuchAlgorithmException, KeyManagementException {
		HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, timeOut);

		HttpConnectionParams.setSocketBufferSize(params, 8192);
		// The maximum wait for a free connection from the pool.
		ConnManagerParams.setTimeout(params, CONNECTION_TIMEOUT);

		final HttpClient client;
		client = new EasHttpClient(getClientConnectionManager(), params);
		return client;
	}

	/**
	 * Sets factories for HTTP and HTTPS.
	 * 
	 * @return never null instance of {@link ClientConnectionManager}.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	private ClientConnectionManager getClientConnectionManager() throws NoSuchAlgorithmException,
			KeyManagementException {

		// Built on first use and kept until shutdown sets the field back to null.
		if (mClientConnectionManager == null) {
			// HTTP compliant
			final SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			final SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
			final LayeredSocketFactoryWrapper wrapper = new LayeredSocketFactoryWrapper(mLogger, factory);
			supportedSchemes.register(new Scheme("https", wrapper, 443));

			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, INSECURE_TRUST_MANAGER, null);

			// Underlying socket factory
			final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslcontext.getSocketFactory();
			final EASSSLTrustSocketFactory easTrustFactory = new EASSSLTrustSocketFactory(sslSocketFactory);
			supportedSchemes.register(new Scheme("httpts", new LayeredSocketFactoryWrapper(mLogger, easTrustFactory), 443));

			HttpParams httpParams = new BasicHttpParams();

			ConnManagerParams.setMaxConnectionsPerRoute(httpParams, sConnPerRoute);
			// With at most 8 per route, connections to 4 or more routes can share this total of
			// 25.
			ConnManagerParams.setMaxTotalConnections(httpParams, 25);
			mClientConnectionManager = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
		}

		return mClientConnectionManager;
	}

	@Override
	public void shutdown() {
		mShutdown = true;
		if (mClientConnectionManager != null) {
			// Closes every pooled connection; sendRequest already rejects calls once mShutdown is
			// true, so no new manager is built afterwards.
			mClientConnectionManager.shutdown();
			mClientConnectionManager = null;
		}
	}

	@Override
	public void addEasTrafficObserver(EasTrafficObserver trafficObserver) {
		mLogger.d(TAG, "Setting EAS traffic observer: " + ((trafficObserver == null) ? "NULL" : trafficObserver.toString()));
		// A null observer is only logged as a warning with a stack trace and is not added, so the
		// loops in sendRequest never meet a null.
		if (trafficObserver != null) {
			mTrafficObservers.add(trafficObserver);
		} else {
			mLogger.w(TAG, "Setting NULL EAS traffic observer!", new Exception());
		}
	}

	@Override
	public void removeEasTrafficObserver(EasTrafficObserver trafficObserver) {
		// List.remove drops the first equal entry only, so an observer added twice stays
		// registered once.
		mTrafficObservers.remove(trafficObserver);
	}

	@Override
	public void networkAvailable(boolean isNetworkAvailable) {
		mNetworkAvailable = isNetworkAvailable;
	}
}
