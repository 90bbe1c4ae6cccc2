/*
 * Supplies the TLS trust and hostname checks used by this package. checkServerTrusted, installed
 * by SSLUtils for an empty certificate list, rejects a chain only when one of its certificates has
 * expired. The static verifyHostname compares a requested hostname with the server certificate's
 * subject alternative names and common name, and throws SSLPeerUnverifiedException when nothing
 * matches. It relies on matchHostname for single-level wildcard matching and on getCommonNames to
 * read CN values from the subject.
 */
package com.norberen.gw.ssl;

import com.norberen.gw.IPAddressUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class TrustManagerImpl implements X509TrustManager {
	
    @Override
	public X509Certificate[] getAcceptedIssuers() { 
		return new X509Certificate[1]; 
	}
	
    /**
     * Accepts any client chain without checks.
     */
    @Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
	

    /*
     * Only the validity period of each certificate in the chain is checked.
     * If any certificate in the chain has expired, an exception is thrown;
     * any other certificate error is ignored.
     */
    @Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	
		// checkValidity throws CertificateExpiredException or CertificateNotYetValidException, and
		// the second lands in the generic catch below, so a not-yet-valid certificate passes. The
		// loop stops at the first failing certificate.
		try {
			
	        // A null chain is accepted without any check.
	        if (chain != null) { 
	        	
				// test date validity of each cert in chain
	            for (X509Certificate tempCert : chain) {
                	tempCert.checkValidity();
	            }
			}
		}
		catch (CertificateExpiredException ex) {
			// do not ignore any expired certificate in the chain
			throw ex;
		}
		catch (CertificateException ex) {
			// other certificate errors are ignored
		}
	    return;
    }
    
	//--------------------------------------------------------------------------------------------
	
	public static void verifyHostname(String hostname, SSLSession sslSession) throws SSLPeerUnverifiedException {
		// a simple hostname verifier
		
		try {
			
			// Index 0 is the peer's own certificate; any later entries are its issuers.
			X509Certificate serverCertificate = (X509Certificate)sslSession.getPeerCertificates()[0];
				
			// Null when the certificate has no SAN extension; otherwise each entry is a two-item
			// list of a numeric type and a value.
			Collection<List<?>> subjectAltNames = serverCertificate.getSubjectAlternativeNames();
			
			// Only IPv4 literals take this branch; IPv6 literals go through the name branch below.
			if (IPAddressUtils.isIpv4Address(hostname)) {
				
				boolean anyIpSan = false;
				
				if (subjectAltNames != null) {
					for (List<?> sanItem : subjectAltNames) {
						if (sanItem.size() == 2 && ((Integer)sanItem.get(0)) == 7) {
							// IP subjectAltName
							anyIpSan = true;
							String sanItemString = (String)sanItem.get(1);
							if (hostname.equalsIgnoreCase(sanItemString)) {
								return;
							}
						}
					}
				}
				
				// The CN is consulted only when the certificate lists no IP SAN at all, so a
				// single IP SAN that differs from the hostname is enough to reject it.
				if (!anyIpSan) {
					List<String> commonNames = getCommonNames(serverCertificate);
					// A subject with zero or several CN values, or one that getCommonNames cannot
					// parse (null), is not matched by CN.
					if (commonNames != null && commonNames.size() == 1) {
						for (String tempCommonName : commonNames) {
							if (tempCommonName != null) {
								if (matchHostname(hostname, tempCommonName)) {
									return;
								}
							}
						}
					}
				}	
				
			} else {
				
				if (subjectAltNames != null) {
					for (List<?> sanItem : subjectAltNames) {
						if (sanItem.size() == 2 && ((Integer)sanItem.get(0)) == 2) {
							// DNS subjectAltName
							String sanItemString = (String)sanItem.get(1);
							if (matchHostname(hostname, sanItemString)) {
								return;
							}
						}
					}
				}
				
				// Unlike the IP branch, the CN is checked here even when DNS SANs exist.
				List<String> commonNames = getCommonNames(serverCertificate);
				if (commonNames != null && commonNames.size() == 1) {
					for (String tempCommonName : commonNames) {
						if (tempCommonName != null) {
							if (matchHostname(hostname, tempCommonName)) {
								return;
							}
						}
					}
				}
				
				// Last resort: resolves the hostname and accepts it if any non-link-local address
				// equals an IP SAN in text form. A failed lookup leaves inetAddresses null and
				// falls through to the final throw.
				if (subjectAltNames != null) {
					
					InetAddress[] inetAddresses = null;
					
					try {
						inetAddresses = InetAddress.getAllByName(hostname);
					} catch (UnknownHostException ex2) {
						// do nothing
					}
					
					if (inetAddresses != null && inetAddresses.length > 0) {
						
						for (InetAddress tempInetAddress : inetAddresses) {
							if (tempInetAddress.isLinkLocalAddress()) {
								// ignore link local addresses
							} else {
								String tempIPAddress = tempInetAddress.getHostAddress();
								if (tempIPAddress != null && !tempIPAddress.isEmpty()) {
									for (List<?> sanItem : subjectAltNames) {
										if (sanItem.size() == 2 && ((Integer)sanItem.get(0)) == 7) {
											// IP subjectAltName
											String sanItemString = (String)sanItem.get(1);
											if (tempIPAddress.equalsIgnoreCase(sanItemString)) {
												return;
											}
										}
									}
								}
							}
						}
					}
				}
				
			}
		
		}
		catch (CertificateParsingException ex) {
			// Both caught types are rethrown as a new SSLPeerUnverifiedException that keeps only
			// the message, not the cause.
			throw new SSLPeerUnverifiedException(ex.getMessage());
		}
		catch (SSLPeerUnverifiedException ex) {
			throw new SSLPeerUnverifiedException(ex.getMessage());
		}

		throw new SSLPeerUnverifiedException("No hostname in the certificate matched the requested hostname");
	}
	
	public static boolean matchHostname(String hostname, String certificateName) {
		
		// if they match perfectly, just return true
		if (hostname.equalsIgnoreCase(certificateName)) {
			return true;
		}
		
		String[] certificateNameLabels = certificateName.split("\\.");
		String[] hostnameLabels = hostname.split("\\.");
		
		// left most label can contain '*'
		// certificate name must have three or more labels, and hostname must have same number of labels
		if (certificateNameLabels.length == 0) return false;
		if (certificateNameLabels.length != hostnameLabels.length) return false;
		
		// other labels MUST match completely
		for (int i=1; i<certificateNameLabels.length; i++) {
			if (!hostnameLabels[i].equalsIgnoreCase(certificateNameLabels[i])) {
				return false;
			}
		}

		return ("*".equals(certificateNameLabels[0]) && certificateNameLabels.length >= 3);

	}
	
	/**
	 * Parses the RFC 2253 form of the subject, so "CN=host.example.com,O=Org" gives
	 * ["host.example.com"]. RDNs joined with "+" are not split, so "CN=a+O=b" yields the value
	 * "a+O=b".
	 */
	private static List<String> getCommonNames(X509Certificate cert) {

		List<String> cns = new ArrayList<String>();

		String name = cert.getSubjectX500Principal().getName();

		// split into RDNs on commas that are not escaped
		for (String rdn : name.split("(?<!\\\\),")) {
			rdn = rdn.trim();
			int idx = rdn.indexOf("=");
			// Returning null instead of a partial list makes callers skip the CN check entirely.
			if (idx == -1) return null; // improper cert
			String type = rdn.substring(0, idx).trim();
			if ("CN".equalsIgnoreCase(type)) {
				cns.add(rdn.substring(idx + 1, rdn.length()).trim());
			}
		}

		return cns;

	}
	
}
