package com.belritec.mobileconnect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

/**
 * This class performs the basic HTTP communication with the Mobile Connect Platform server. This object should be used together with
 * the SOAPResponseParser in order to accomplish the calls required for a MobileConnectWebservice.
 */
public class SOAPRequestProxy
{
	/**
	 * The Content-Type header value of the request
	 */
	final String REQUEST_CONTENT_TYPE = "text/xml; charset=utf-8";

	/**
	 * The password of the BKS keystore holding the certificate authority data.
	 */
	String keystoreCAPassword = null;

	/**
	 * This array holds the certificate authority data used for web service communication 
	 */
	byte[] keystoreCABytes = null;
	
	/**
	 * The password of the BKS keystore holding the client key data.
	 */
	String keystoreClientPassword = null;

	/**
	 * This array holds the client configuration data used for web service communication 
	 */
	byte[] keystoreClientBytes = null;
	
	/**
	 * This string is the URL of the Mobile Connect Platform server that will be contacted by this object
	 */
	String serverURL = null;
	
	/**
	 * Default constructor. Requires the server URL-string on which the Mobile Connect Platform is running.
	 * @param serverURL
	 */
	public SOAPRequestProxy(String serverURL)
	{
		super();
		this.serverURL = serverURL;
	}

	/**
	 * This method sends the XML request-string to the Mobile Connect Platform server via an HTTP POST command.
	 * It will wait for the response and return the response as an XML-string to the caller.
	 * @param XMLRequest - A valid XML-string (Used for a MobileConnectWebservice method invocation) ready to be send to the MobileConnect server
	 * @return An XML-string which is the response the MobileConnect server returned
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	protected String performWebServiceRequest(String XMLRequest) throws ClientProtocolException, IOException
	{
		BasicHttpParams httpParams = new BasicHttpParams();
		// ConnManagerParams.setTimeout is in milliseconds, so 15000 means a wait of up to 15
		// seconds for a connection from the manager.
		ConnManagerParams.setTimeout(httpParams, 15000);
		
		// A new client is built for every request, so keystore fields set after construction take
		// effect on the next call.
		HttpClient httpclient = this.buildClient(httpParams);
		
		HttpPost request = new HttpPost(serverURL);
		HttpEntity entity = new StringEntity(XMLRequest, "UTF-8");

		BasicResponseHandler handler = new BasicResponseHandler();
		request.addHeader("Content-Type", REQUEST_CONTENT_TYPE);
		request.setEntity(entity);
		// BasicResponseHandler returns the body as a string and throws an HttpResponseException (a
		// ClientProtocolException) for status codes of 300 or above, so an error status never
		// reaches the parser.
		String result = httpclient.execute(request,handler);
		
		// Close the connection because we never use it again
		httpclient.getConnectionManager().shutdown();
		
		return result;
	}
	
	/**
	 * This helper method will build an HttpClient.
	 * If no keystore data has been set (or loading it fails) a DefaultHttpClient will be returned.
	 * Otherwise the client will be configured with the CA and/or client keystore for https.
	 * @param httpParams - The HTTPParams that are used for the ThreadSafeClientConnManager 
	 * @return An HttpClient, configured with the keystores if they were set.
	 */
	protected HttpClient buildClient(BasicHttpParams httpParams)
	{
		HttpClient httpclient = null;
		try
		{
			KeyStore keystoreCA = null;
			// An empty array is treated like null and no CA keystore is loaded; the password field
			// must be set whenever the bytes are.
			if (keystoreCABytes != null && keystoreCABytes.length > 0)
			{
				keystoreCA = KeyStore.getInstance("BKS");
				InputStream keystoreCAInput = new ByteArrayInputStream(keystoreCABytes);
				keystoreCA.load(keystoreCAInput, keystoreCAPassword.toCharArray() );
			}			

			KeyStore keystoreClient = null;
			if (keystoreClientBytes != null && keystoreClientBytes.length > 0)
			{
				keystoreClient = KeyStore.getInstance("BKS");
				InputStream keystoreClientInput = new ByteArrayInputStream(keystoreClientBytes);
				keystoreClient.load(keystoreClientInput, keystoreClientPassword.toCharArray() );
			}	

			// Only "https" on port 443 is registered here, so once either keystore loads, the
			// server URL must use https on that scheme.
			if (keystoreCA != null || keystoreClient != null)
			{
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				if (keystoreCA != null && keystoreClient != null)
				{
					// Both keystores: the client key authenticates this side and the CA keystore
					// is the trust store for the server certificate.
					schemeRegistry.register(new Scheme("https", new SSLSocketFactory(keystoreClient, keystoreClientPassword, keystoreCA), 443));					

				}
				else if (keystoreCA != null)
				{
					// CA only: the server certificate is checked against the CA keystore and no
					// client certificate is sent.
					schemeRegistry.register(new Scheme("https", new SSLSocketFactory(keystoreCA), 443));					
				}
				else if (keystoreClient != null)
				{
					// Client only: the client key is presented and no custom trust store is given
					// to the socket factory.
					schemeRegistry.register(new Scheme("https", new SSLSocketFactory(keystoreClient, keystoreClientPassword), 443));					
				}
				
				// The same params go to the connection manager and the client, so the 15 second
				// timeout applies here too.
				httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
			}
		}
		catch (KeyStoreException ex)
		{ex.printStackTrace();}
		catch (CertificateException ex)
		{ex.printStackTrace();}
		catch (NoSuchAlgorithmException ex)
		{ex.printStackTrace();}
		catch (UnrecoverableKeyException ex)
		{ex.printStackTrace();}
		catch (KeyManagementException ex)
		{ex.printStackTrace();}
		catch (IOException ex)
		{ex.printStackTrace();}
		
		// This covers both cases: no keystore was set, or loading one threw and was only printed.
		// A plain client then sends the request without the configured certificates.
		if (httpclient == null)
		{
			// No keystore was set
			httpclient = new DefaultHttpClient(httpParams);
		}
		
		return httpclient;
	}	
}
