/*
 * Holds one POA record bound by JAXB from an XML "object" element. Setting the IP address also
 * recomputes the hostname, and base64 builds an encoded key from either the id or an address and
 * port.
 */
package com.norberen.gw.poa;

import com.norberen.gw.IPAddressUtils;

import java.util.Base64;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "object")
public class POA {
	String id;
	String name;
	String ipAddress;
	String hostname;
	int soapPort;
	boolean soapUsesSsl;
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
		// The hostname always follows the address. The unmarshaller also calls setHostname for a
		// hostname element, so whichever setter runs last sets the value.
		setHostname(ipAddress);
	}
	
	
	public String getHostname() {
		return hostname;
	}
	
	@XmlElement
	public void setHostname(String ipAddress) {
		
		this.hostname = IPAddressUtils.getHostNameFromIPAddress(ipAddress, true);
		
	}
	
	
	public int getSoapPort() {
		return soapPort;
	}
	@XmlElement
	public void setSoapPort(int soapPort) {
		this.soapPort = soapPort;
	}
	
	public boolean isSslEnabled() {
		return soapUsesSsl;
	}
	
	@XmlElement
	public void setSslEnabled(boolean sslEnabled) {
		this.soapUsesSsl = sslEnabled;
	}
	
	public String base64(String ip,int port) {
		String s = ( id.equals("default") ? id : String.format("%s:%d",ip,port));
		return Base64.getEncoder().encodeToString(s.getBytes());
	}
	
}
