/*
 * Builds and caches TLS contexts, and opens HTTP or HTTPS connections that use them. getSSLContext
 * turns a comma-separated list of certificate file paths into a context whose trust store holds
 * just those certificates. For a null or empty list it builds a context on TrustManagerImpl, which
 * only checks certificate dates. Each context is kept in a static map keyed by the exact list
 * string. attemptUrlConnection attaches the chosen context's socket factory to https connections,
 * and init installs the empty-list context as the default factory for HttpsURLConnection.
 */
package com.norberen.gw.ssl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLUtils {
	
	/**
	 * Shared by all callers but read and written only inside the synchronized getSSLContext. Keys
	 * are compared as exact strings, so "a.pem,b.pem" and "b.pem,a.pem" build two separate
	 * contexts.
	 */
	private static Map<String, SSLContext> sslContextMap = new HashMap<String, SSLContext>();
	
	// initialize the default SSL context to be the insecure SSLContext
	public static void init() throws Exception {
		// The empty string selects the TrustManagerImpl branch and is cached under that key, so
		// later getSSLContext("") calls return this same context.
		SSLContext context = getSSLContext("");
		
		SSLSocketFactory sslFactory = context.getSocketFactory();
		// Applies to HttpsURLConnection objects created afterwards; attemptUrlConnection still
		// sets its own factory on each https connection.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory);		

	}

	//--------------------------------------------------------------------------------------------
	
	// if the list of certificates is empty, creates an insecure SSL context
	public static synchronized SSLContext getSSLContext(String certificateList) throws NoSuchAlgorithmException, KeyManagementException, CertificateException, KeyStoreException, IOException {
		
		SSLContext sslContext = sslContextMap.get(certificateList);
		
		if (null == sslContext) {
			
			// A null list also falls into the else branch; HashMap accepts a null key, so it gets
			// its own cached entry.
			if (null != certificateList && !certificateList.isEmpty()) {
				
				CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
				
				KeyStore secureKeyStore = KeyStore.getInstance("JKS");
				// Loading with null creates an empty in-memory store instead of reading one from a
				// stream.
				secureKeyStore.load(null);
				
				// Paths are not trimmed, so "a.pem, b.pem" looks for a file named " b.pem". An
				// unreadable file or bad certificate throws before the put below, so nothing is
				// cached for that list.
				for (String p : certificateList.split(",")) {
					X509Certificate cert = getX509CertFromPath(p, certificateFactory);
					// The subject DN is used as the alias, so two files with the same subject keep
					// only the later certificate.
					secureKeyStore.setCertificateEntry(cert.getSubjectDN().getName(), cert);
				}
				
				TrustManagerFactory secureTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				secureTrustManagerFactory.init(secureKeyStore);
				
				sslContext = SSLContext.getInstance("TLS");
				// Null key managers mean the context offers no client certificate.
				sslContext.init(null, secureTrustManagerFactory.getTrustManagers(), new SecureRandom());
				
				sslContextMap.put(certificateList, sslContext);
			}
			else {
				// create trust manager (one that does not validate the SSL cert on the server side)
				// The TrustManagerImpl overrides checkServerTrusted to ensure that the server cert is not expired
				TrustManager[] insecureTM = { new TrustManagerImpl() };
				
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, insecureTM, null);
				
				sslContextMap.put(certificateList, sslContext);
			}
			
		}

		return sslContext;
		
	}
	
	//--------------------------------------------------------------------------------------------
	
	private static X509Certificate getX509CertFromPath(String path, CertificateFactory certificateFactory) throws FileNotFoundException, CertificateException {
		FileInputStream is = null;
		try {
			is = new FileInputStream(path);
			// Reads the first certificate in the file; a parse or cast failure propagates once the
			// finally block has closed the stream.
			X509Certificate cert = (X509Certificate)certificateFactory.generateCertificate(is);	
			return cert;
		}
		finally {
			if (is != null) {
				try {
					// A failed close is swallowed so it cannot replace the returned certificate or
					// the exception already in flight.
					is.close();
				}
				catch (IOException ex) {
					// do nothing
				}
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	
	public static HttpURLConnection getHttpConnection(String url, String certList) throws Exception {

		HttpURLConnection huc = null;
		try {
			// Only creates the connection object; the network connection itself starts later, when
			// the caller connects or reads. Failures here therefore come from URL parsing or
			// context setup, and they are rethrown unchanged.
			huc = attemptUrlConnection(url, certList);
		}
		catch(Exception ex) {
			if (null != huc) {
				huc.disconnect();
			}
			throw ex;
		}

		return huc;
		
	}
	
	//--------------------------------------------------------------------------------------------
	
	private static HttpURLConnection attemptUrlConnection(String sURL, String certList) 
			throws java.io.IOException, KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException
	  {
	    URL url = new URL(sURL); 
	    HttpURLConnection huc;

	    if (sURL.toLowerCase().startsWith("https"))
	    {
	      HttpsURLConnection secureHuc = (HttpsURLConnection)url.openConnection();
	      secureHuc.setSSLSocketFactory(getSSLContext(certList).getSocketFactory());
	      huc = secureHuc;
	    }
	    else
	    {
	      huc = (HttpURLConnection)url.openConnection();
	    }
	    return huc;
	  }
	
}
