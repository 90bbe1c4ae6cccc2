/*
 * JAXB root for an XML "list" whose "object" children become DVA entries; DVAMain reads and sets
 * dvas directly.
 */
package com.norberen.gw.dva;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "list")
public class DVAList {
	@XmlElement(name = "object")
	ArrayList<DVA> dvas;
}
