package com.lorvozo.globallauncher.model;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * This class has to be shared across the whole execution,
 * in fact, the very same instance has to be retrieved from multiple modules
 * 
 *
 */
public class Commons {

	/**
	 * Created on first getParser call and shared afterwards.
	 */
	private static SAXParserFactory _factory;

	// Constructor
	// It's private because is impossible to instantiated
	private Commons() {
	}

	/**
	 * Provide the parser
	 * @return SAXParser
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static SAXParser getParser() throws ParserConfigurationException, SAXException {
		if(_factory==null)
			createFactory();
		
		// A new parser is returned on every call, so callers never share parser state.
		return _factory.newSAXParser();
		
	}
	
	/**
	 * This method create the factory for the parser
	 */
	private static void createFactory() {
		_factory = SAXParserFactory.newInstance();
		// Namespace-aware, so handlers receive namespace URIs and local names.
		_factory.setNamespaceAware(true);
		// do not resolve external entities, where the parser supports it
		try {
			_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignore) {
		}
	}
	
}
