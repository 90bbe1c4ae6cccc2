/*
 * JAXB root for an XML "list"; each "object" child becomes a CustomLogin in clogins, which
 * CustomLoginMain checks for null and for emptiness.
 */
package com.norberen.gw.customlogin;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "list")
public class CustomLoginList {
	@XmlElement(name = "object")
	ArrayList<CustomLogin> clogins;
	
	public ArrayList<CustomLogin> getCustomLogins(){
		return clogins;
	}

}
