/*
 * Carries one SMG record bound by JAXB from an XML "object" element: address, port, SSL flag, app
 * key and two flags. Only properties with public accessors are bound, so the XML names follow the
 * accessors, not the fields.
 */
package com.norberen.gw.smg;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "object")
public class SMG {
	String id;
	String name;
	String hostname;
	String ipAddress;
	/**
	 * Stays 0 when the element is absent, and SMGMain treats 0 as a missing port.
	 */
	int ipPort;
	boolean sslEnabled;

	String appKey;
	/**
	 * This is bound through setEnabled, so the XML element is named enabled. SMGMain reads the
	 * field directly to decide whether to check the configuration.
	 */
	boolean smgEnabled;
	boolean processWithoutAccess;

	public String getId() {
		return id;
	}

	@XmlElement
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	@XmlElement
	public void setName(String name) {
		this.name = name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	@XmlElement
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getIpPort() {
		return ipPort;
	}

	@XmlElement
	public void setIpPort(int ipPort) {
		this.ipPort = ipPort;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	@XmlElement
	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public boolean isEnabled() {
		return smgEnabled;
	}

	@XmlElement
	public void setEnabled(boolean enabled) {
		this.smgEnabled = enabled;
	}

	public String getAppKey() {
		return appKey;
	}

	@XmlElement
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	public boolean getProcessWithoutAccess() {
		return processWithoutAccess;
	}

	@XmlElement
	public void setProcessWithoutAccess(boolean processWithoutAccess) {
		this.processWithoutAccess = processWithoutAccess;
	}
}
