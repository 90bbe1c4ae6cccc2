/*
 * Binds the "smg" reply of the default-SMG lookup to one flag. SMGMain checks it before
 * downloading the certificate; an absent element leaves it false.
 */
package com.norberen.gw.smg;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "smg")
public class SMGSSLCertificateStatus {
	
	private boolean hasSslCertificateBin;
	
	public SMGSSLCertificateStatus() {	
	}
	
	@XmlElement
	public boolean isHasSslCertificateBin() {
		return hasSslCertificateBin;
	}
	public void setHasSslCertificateBin(boolean hasSslCertificateBin) {
		this.hasSslCertificateBin = hasSslCertificateBin;
	}
	
	
}
