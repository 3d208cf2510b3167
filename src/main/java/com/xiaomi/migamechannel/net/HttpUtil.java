/*
 * Performs single HTTP GET requests for PixelReportTask. fetchUrl builds a fresh DefaultHttpClient
 * through createClient for every request, stores it in the shared static client under lock,
 * executes the request, then shuts that client's connection manager down through
 * shutdownConnections on every path that returns. The manager and its params come from
 * createConnectionManager, which also registers the http and https schemes. Success means a
 * response with an entity and status 200; exceptions are classified and logged by mapError.
 */
package com.xiaomi.migamechannel.net;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpUtil {
  
	
	/**
	 * Replaces the static params on each call, so params must only be read after this method has
	 * run for the same client.
	 */
	private static synchronized ThreadSafeClientConnManager createConnectionManager() {
		params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, true);
		
		
		// Pool limits: 1024 connections in total and 256 per host route.
		ConnManagerParams.setMaxTotalConnections(params, 1024);
		ConnManagerParams.setTimeout(params, MAX_TIMEOUT_MILLIS);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(256);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		
		HttpConnectionParams.setConnectionTimeout(params, MAX_TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, MAX_TIMEOUT_MILLIS);
		HttpClientParams.setRedirecting(params, true);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		sslSocketFactory.setHostnameVerifier(verifier);
		// setDefaultHostnameVerifier is process-wide, so this also sets the verifier for every
		// later HttpsURLConnection in the app.
		HttpsURLConnection.setDefaultHostnameVerifier(verifier);
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		return new ThreadSafeClientConnManager(params, schemeRegistry);
	}

	public static void shutdownConnections() {
		// Holding lock keeps a shutdown from interleaving with createClient replacing client; the
		// null checks cover a call before any client exists.
		synchronized (lock) {
			if (client != null && client.getConnectionManager() != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}
	
	public static DefaultHttpClient createClient() {
		synchronized (lock) {
			client = null;
		    // Arguments are evaluated left to right, so createConnectionManager has already
		    // replaced params by the time params is read here.
		    client = new DefaultHttpClient(createConnectionManager(), params);
		    client.setHttpRequestRetryHandler(new RetryHandler());
		    return client;
		}
	}
	
	private static HttpParams params;
	private static DefaultHttpClient client;
	private static Object lock = new Object();
		
	public static boolean fetchUrl(String url) {
		HttpGet method = null;

		try  {
	        // A null url is turned into an exception so it takes the catch path: method stays
	        // null, nothing is aborted and false is returned.
	        if(url == null){
	            throw new RuntimeException("url is null");
	        }
	        method = new HttpGet(url);
	     
	        createClient();
	            
	        HttpResponse httpResponse = client.execute(method);
	        // A 200 response without an entity still counts as a failure.
	        if(httpResponse != null && httpResponse.getEntity() != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	            Log.e("MiGameChannel","success");
	            shutdownConnections();
	            return true;
	        } 
	           
	        Log.e("MiGameChannel","failed :" + httpResponse.getStatusLine().getStatusCode());
	    }catch (Exception ex) {
	        mapError(ex);
	        // Aborting releases the request's connection before the manager is shut down below.
	        if(method != null)
	        	method.abort();
	    }
	    
		shutdownConnections();
	    return false;
	} 
	 

	 /**
	  * Checks run in order and the first match wins; ConnectException is tested before
	  * SocketException because it is a subclass, so a refused connection maps to
	  * HTTP_CONNECT_ERROR rather than HTTP_SOCKET_ERROR. Anything unmatched stays
	  * HTTP_OTHER_ERROR.
	  */
	 private static HttpError mapError(Exception ex) {
	    HttpError error = HttpError.HTTP_OTHER_ERROR;
	    if (ex instanceof UnsupportedEncodingException) {
	      error = HttpError.HTTP_UNSUPPORTED_ENCODING;
	      Log.e("MiGameChannel", "MiGameChannel mHttpRequestError" + error + " e=" + ex);
	    } 
	    else if (ex instanceof SSLPeerUnverifiedException) {
	      error = HttpError.HTTP_SSL_ERROR;
	      Log.e("MiGameChannel", "MiGameChannel mHttpRequestError" + error + " e=" + ex);
	    }
	    else if (ex instanceof ConnectException) {
	      error = HttpError.HTTP_CONNECT_ERROR;
	      Log.e("MiGameChannel", "MiGameChannel mHttpRequestError" + error + " e=" + ex);
	    }
	    else if (ex instanceof SocketException) {
	      error = HttpError.HTTP_SOCKET_ERROR;
	      Log.e("MiGameChannel", "MiGameChannel mHttpRequestError" + error + " e=" + ex);
	    }
	    else if (ex instanceof SocketTimeoutException) {
	      error = HttpError.HTTP_SOCKET_TIMEOUT_ERROR;
	      Log.e("MiGameChannel", "MiGameChannel mHttpRequestError" + error + " e=" + ex);
	    }
	    else if (ex instanceof ConnectTimeoutException) {
	      error = HttpError.HTTP_CONNECT_TIMEOUT_ERROR;
	      Log.e("MiGameChannel", "MiGameChannel mHttpRequestError" + error + " e=" + ex);
	    }
	    else if (ex instanceof UnknownHostException) {
	      error = HttpError.HTTP_UNKNOWN_HOST_ERROR;
	      Log.e("MiGameChannel", "MiGameChannel mHttpRequestError" + error + " e=" + ex);
	    }
	    else {
	      Log.e("MiGameChannel", "MiGameChannel mHttpRequestError" + error + " e=" + ex);
	    }
	    
	    return error;
	  }

	  /**
	   * Used alike for the pool wait, connect and socket read timeouts.
	   */
	  private static final int MAX_TIMEOUT_MILLIS = 30000;
}
