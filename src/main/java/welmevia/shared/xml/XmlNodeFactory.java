/*
 * Builds XmlNode trees from XML given as a string, stream or file reference, using SAX. The string
 * and file overloads both end in the stream overload, which takes a new parser from the shared
 * factory and a fresh SAXHandler for each call. The handler mirrors element start and end events
 * into nodes, tracking the node being filled and buffering character data until its element
 * closes.
 */
package welmevia.shared.xml;

import welmevia.shared.io.filestore.FileRef;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlNodeFactory {
	
	private SAXParserFactory factory;
	
	public XmlNodeFactory() {
		factory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs
		try {
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		} catch ( ParserConfigurationException | SAXException ex ) {
			// A parser implementation lacking any of these features makes construction fail,
			// unchecked.
			throw new RuntimeException( ex );
		}
	}
	
	public XmlNode parse( String xmlData ) 
		throws ParserConfigurationException, SAXException {
		
		try {
			// getBytes encodes as UTF-8, the parser's default when no encoding is declared.
			InputStream stream = new ByteArrayInputStream( xmlData.getBytes( StandardCharsets.UTF_8 ) );
			return parse( stream );
		} catch ( IOException ex ) {
			// A byte array stream does not fail on I/O, so this is wrapped unchecked rather than
			// declared.
			throw new RuntimeException( ex );
		}
	}
	
	public XmlNode parse( InputStream input ) 
		throws SAXException, IOException {

		// A new handler per call keeps root and current state from leaking between parses.
		SAXHandler handler = new SAXHandler();

		SAXParser parser = null;
		
		try {
			parser = factory.newSAXParser();
		} catch ( ParserConfigurationException ex ) {
			throw new RuntimeException( ex );
		}
		// Blocks until the whole document is read, so the returned root is complete.
		parser.parse( input, handler);
		return handler.getRootNode();
	}

	public XmlNode parse( FileRef fileRef ) 
			throws IOException, SAXException {
		
		// The stream is closed even when parsing throws.
		try ( InputStream input = fileRef.getData().openInputStream() ) {
			return parse( input );
		}
	}
	
		
	
	private static class SAXHandler
		extends DefaultHandler {

		/**
		 * Top most element node from the SAX parser
		 */
		private XmlNode root;
		
		/**
		 * While the parser built out the tree, this is the point
		 */
		private XmlNode current;
		
		/**
		 * Body is broken up in pieces, so use a buffer
		 */
		private StringBuilder bodyBuffer = null;
		
		public XmlNode getRootNode() {
			return root;
		}
		
		@Override
		public void startElement( String uri, String localName,
			String qName,	Attributes attributes )
			throws SAXException {
				
			// The first element seen becomes the root; every later one is attached under the node
			// currently open.
			if ( root == null ) {
				XmlNode node = new XmlNode( qName );
				root = node;
				current = root;
			} else {
				XmlNode node = current.addChild( qName );
				current = node;
			}
			
			for ( int i = 0; i < attributes.getLength(); i++ ) {
				String name = attributes.getQName( i );
				String value = attributes.getValue( i );
				current.addAttribute( name, value );
			}
		}

		@Override
		public void endElement( String uri, String localName, String qName )
				throws SAXException {
			
			// Text read before a child opens stays buffered and joins that child's body: for
			// "<a>t<b>x</b></a>", b gets "tx" and a no body.
			if ( bodyBuffer != null ) {
				// setBody trims, so whitespace-only text becomes an empty but non-null body,
				// printed as open and close tags.
				current.setBody( bodyBuffer );
				bodyBuffer = null;
			}
			// After the root closes this is null, which ends the tree.
			current = current.getParent();
		}
		
		@Override
		public void characters( char[] ch, int start, int length ) throws SAXException {
			if ( bodyBuffer == null ) {
				bodyBuffer = new StringBuilder();
			}
			bodyBuffer.append( ch, start, length );
		}
	}
	// END SAXHandler
}
// END XmlNodeFactory
