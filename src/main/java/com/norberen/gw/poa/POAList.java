/*
 * Wraps the XML "list" root so JAXB collects each "object" child into poas, which stays null when
 * no child appears.
 */
package com.norberen.gw.poa;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * handling of poa info
 * 
 *
 */
@XmlRootElement(name = "list")
public class POAList {
	@XmlElement(name = "object")
	ArrayList<POA> poas;

	public ArrayList<POA> getPOAs() {
		return poas;
	}

}
