/*
 * Holds the connection settings for one admin service, parsed from a spec of the form
 * user@host:port, and uses them to make authenticated HTTPS calls. The constructor fills host,
 * port and user. The password must then come from readPassword or setPassword, and initSSL must
 * run before any request, as ConfigMain does. sendRequest returns the response stream of an API
 * call, and downloadCACrt saves a response body as a certificate file. Both set the same hostname
 * check and Basic header, open the stream, then fail if any X.509 certificate in the server chain
 * is outside its validity period.
 */
package com.norberen.gw;

import com.norberen.gw.ssl.SSLUtils;
import com.norberen.gw.ssl.TrustManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class AdminService {

	private String host;
	private String port;
	private String user;
	private String password;
	
	public AdminService(String adminService) {
		super();
		this.host = extractHost(adminService);
		this.port = extractPort(adminService);
		this.user = extractUser(adminService);
	}
	
	private String extractHost(String adminService) {
		String host = "localhost";
		
		int at = adminService.indexOf('@');
		int begin = (at > 0 ? at + 1 : -1);
		if (begin > 0) {
			int colon = adminService.indexOf(':');
			if (colon > 0 && begin < colon) {
				host = adminService.substring(begin, colon);
			}
			else if (colon == -1) {
				host = adminService.substring(begin);
			}
		}
		
		return host;
	}
	
	/**
	 * Everything after the first colon must parse as an int, or the default 9710 is kept.
	 * adm@srv:9711 gives 9711, while adm@srv: (an empty string) and adm@srv:abc fall back to 9710,
	 * as does a spec with no colon.
	 */
	private String extractPort(String adminService) {
		String port = "9710";
		
		int colon = adminService.indexOf(':');
		if (colon > 0 && colon < adminService.length()) {
			port = adminService.substring(colon + 1);
            try {
                Integer.parseInt(port);
            }
            catch (Exception e) {
                port = "9710";
            }
		}
			
		return port;
	}
	
	/**
	 * Everything before the first '@' is the user; with no '@', or one at index 0, the default
	 * admin is used.
	 */
	private String extractUser(String adminService) {
		String username = "admin";
		
		int at = adminService.indexOf('@');
		if (at > 0) {
			username = adminService.substring(0, at);
		}
		
		return username;
	}
	
	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public void readPassword() {
		System.out.print("Please enter the GroupWise administrator password: ");
		// Reads without echo from the system console, so this needs an interactive console.
		password = new String(System.console().readPassword());
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public void initSSL() throws Exception {
		SSLUtils.init();
	}
	
	public InputStream sendRequest(String apiURL) throws Exception {
		// apiURL is appended directly after the port, so it must begin with '/'.
		URL url = new URL(String.format("https://%s:%s%s", this.host, this.port, apiURL));
		HttpsURLConnection huc = (HttpsURLConnection) url.openConnection();
		// The connection's host name is accepted only when TrustManagerImpl.verifyHostname returns
		// without throwing SSLPeerUnverifiedException.
		HostnameVerifier hostnameVerifier = new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				try {
					TrustManagerImpl.verifyHostname(hostname, session);
					return true;
				} catch (SSLPeerUnverifiedException e) {
					return false;
				}
			}
		};
		huc.setHostnameVerifier(hostnameVerifier);

		// Basic authentication sends base64 of user:password, encoded with the platform default
		// charset; if no password was set, the text null takes its place.
		String userpassword = String.format("%s:%s", this.user, this.password);
		String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
		huc.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
		huc.setRequestProperty("Accept", "application/xml");

		// getInputStream opens the connection and completes the TLS handshake, which
		// getServerCertificates needs, so the validity check must come after it. If the check
		// throws, the stream is not returned; otherwise the caller owns it and must close it.
		InputStream ipStream = huc.getInputStream();

		this.validateExpiredCerts(huc);

		return ipStream;
	}
	
    /***
     * Checks every X.509 certificate in the server's chain for expired or not yet valid certificates.
     * @param huc
     * @throws IOException
     * @throws CertificateExpiredException
     * @throws CertificateNotYetValidException
     * */
    private void validateExpiredCerts(HttpsURLConnection huc) throws IOException, CertificateExpiredException, CertificateNotYetValidException {

        Certificate[] certs = this.getCertificateChain(huc);

        // A null chain skips the check entirely, and a certificate that is not X.509 is only
        // reported on stderr, not rejected.
        if (certs != null && certs.length > 0) {
            for (Certificate cert : certs) {
                if (cert instanceof X509Certificate) {
                    ((X509Certificate) cert).checkValidity();
                } else {
                    System.err
                            .println("ERROR: Unknown certificate type: " + cert + ". To troubleshoot certificate issues, see Certificate Verification in the GroupWise Administration Guide: https://www.novell.com/documentation/groupwise18/gw18_guide_admin/data/adm_secadm_cert_server.html");
                }
            }
        }
    }

    /***
     * Returns the server's certificate chain, or null if the peer is unverified.
     * @param huc
     */
    private Certificate[] getCertificateChain(HttpsURLConnection huc) {

        Certificate[] certs = null;
        try {
            certs = huc.getServerCertificates();
        } catch (SSLPeerUnverifiedException e) {

            // The failure is only printed; the caller receives null.
            e.printStackTrace();
        }
        return certs;
    }

    public void downloadCACrt(String endPoint, String type, String webConfFile) throws Exception {

        URL url = new URL(String.format("https://%s:%s%s", this.host, this.port, endPoint));
        HttpsURLConnection huc = (HttpsURLConnection) url.openConnection();
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                try {
                    TrustManagerImpl.verifyHostname(hostname, session);
                    return true;
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
            }
        };
        huc.setHostnameVerifier(hostnameVerifier);

        String userpassword = String.format("%s:%s", this.user, this.password);
        String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
        huc.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
        huc.setRequestProperty("Accept", "*/*");

        InputStream ipStream = huc.getInputStream();

        this.validateExpiredCerts(huc);
        FileOutputStream out = null;
        int c;
        // The certificate is written next to webConfFile, as smgca.crt for type "SMG" and as
        // ca.crt for any other type.
        File fWeb = new File(webConfFile).getAbsoluteFile();
        String fCACrt = null;

        if ("SMG".equals(type)) {
            fCACrt = fWeb.getParent() + "/smgca.crt";
        } else {
            fCACrt = fWeb.getParent() + "/ca.crt";
        }

        try {
            out = new FileOutputStream(fCACrt);
            // The body is copied byte for byte in 1024-byte chunks; a read or write failure is
            // printed and not rethrown, so the method still returns normally.
            byte[] b = new byte[1024];

            while ((c = ipStream.read(b)) != -1) {
                out.write(b, 0, c);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not stop the
            // other from closing.
            if (ipStream != null) {
                try {
                    ipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
	
}
