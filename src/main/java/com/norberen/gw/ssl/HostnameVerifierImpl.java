package com.norberen.gw.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

//a hostname verifier that accepts any hostname
public class HostnameVerifierImpl implements HostnameVerifier {
	
    @Override
	public boolean verify(String hostname, SSLSession sslSession) {
		return true;
	}
}
