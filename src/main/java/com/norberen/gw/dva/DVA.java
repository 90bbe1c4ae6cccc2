/*
 * JAXB bean for one DVA entry read from an XML "object" element: id, name, address, port and SSL
 * flag, plus a host name that is derived rather than stored as given. Setting the address also
 * sets the host name through IPAddressUtils, and DVAMain.parse relies on that when it builds
 * entries by hand.
 */
package com.norberen.gw.dva;

import com.norberen.gw.IPAddressUtils;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "object")
public class DVA {

	String id;
	String name;
	String ipAddress;
	String hostname;
	int ipPort;
	boolean sslEnabled;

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
		// Keeps hostname in step with the address for both JAXB-filled and hand-built entries.
		setHostname(ipAddress);
	}
	
	public String getHostname() {
		return hostname;
	}

	@XmlElement
	public void setHostname(String ipAddress) {
		// The argument is always treated as an address, so a hostname element in the XML is also
		// passed through IPAddressUtils; whichever of the two setters runs last decides the value.
		this.hostname = IPAddressUtils.getHostNameFromIPAddress(ipAddress, false);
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

}
