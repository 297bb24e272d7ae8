package welmevia.shared.xml;

import welmevia.shared.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represent a XML fragment in Java entities
 */
public class XmlNode
	implements XmlObject {
	

	private static final String ID_ATTRIBUTE = "id";
	private static final String IDREF_ATTRIBUTE = "idref";
	
	
	/**
	 * Global for this doc
	 */
	private Config config;
	
	/**
	 * Parent node, or null for this is the top node
	 */
	private XmlNode parent;
	
	private String name;
	private String body;
	private String comment;
	/**
	 * Insertion order is kept, so attributes print in the order first added.
	 */
	private final Map< String, String > attributes;
	private final List< XmlNode > children;
	private boolean skipEncoding = false;

	
	public XmlNode( final String name ) {
		attributes = new LinkedHashMap<String, String > ();
		children = new LinkedList< XmlNode >();
		
		this.name = name;
		// Each new node starts with its own Config; addChild replaces it with the parent's, so one
		// tree shares one instance.
		config = new Config();
		// END constructor
	}
	
	/**
	 * Deep copy: children are copied recursively, the copy has no parent and gets a fresh default
	 * Config.
	 */
	protected XmlNode( final XmlNode source ) {
		attributes = new LinkedHashMap<String, String > ();
		children = new LinkedList< XmlNode >();
		
		name = source.getName();
		body = source.getBody();
		comment = source.getComment();
		config = new Config();

		attributes.putAll( source.attributes );
		
		for ( XmlNode sourceChild : source.getChildren() ) {
			addChild( sourceChild.copy() );
		}
	}
	
	/**
	 * Changes the Config shared with nodes added under this one; print always uses the Config of
	 * the node it starts from.
	 */
	public void setConfigPadOutput( boolean enablePaddedOutput ) {
		config.padOutput = enablePaddedOutput;
	}
	
	public void setConfigNamesInCaps( boolean enableNamesInCaps ) {
		config.nameInCaps = enableNamesInCaps;
	}
	
	public void setId( Object id ) {
		addAttribute( config.convertName( ID_ATTRIBUTE ), id );
	}

	public void setIdRef( Object id ) {
		addAttribute( config.convertName( IDREF_ATTRIBUTE ), id );
	}

	/**
	 * A null value adds nothing; an existing name is overwritten but keeps its original position.
	 */
	public void addAttribute( String name, Object value ) {
		if ( value != null ) {
			attributes.put( name, value.toString() );
		}		
	}
	
	public boolean isNull() {
		return false;
	}
	
	public String getComment() {
		return comment;
	}

	public void setComment( String comment ) {
		this.comment = comment;
	}
	
	public void removeAttribute( String name ) {
		attributes.remove( name );
	}

	public XmlNode addChild( String name ) {
		XmlNode child = new XmlNode( name );
		addChild( child );
		return child;
	}
	
	/**
	 * A null value adds no child at all, not even an empty one.
	 */
	public void addChild( String name, Object value ) {
		if ( value != null ) {
			XmlNode child = addChild( name );
			child.setBody( value );
		}
	}

	public void addChild( String name, Object value, String format ) {
		if ( value != null ) {
			XmlNode child = addChild( name );
			child.setBody( value, format );
		}
	}

	public void addChild( XmlNode child ) {
		// Detaching first keeps a node in at most one children list; adding NULL throws here.
		child.detachFromParent();
		child.parent = this;
		// Only the direct child adopts this Config; its own descendants keep theirs.
		child.config = config;
		children.add( child );
	}
	
	public void addChild( XmlObject object ) {
		addChild( object.getXmlNode() );
	}

	public void detachFromParent() {
		if ( parent == null ) {
			return;
		}
		// XmlNode does not override equals, so this removes this exact instance.
		parent.children.remove( this );
		parent = null;		
	}
	
	public void setBody( Object body, String format ) {
		if ( body != null ) {
			// Formats, then trims, e.g. "%6.2f" with 3.14159 gives "  3.14", stored as "3.14".
			body = String.format( format, body ).trim();
		}
		setBody( body );
	}

	public void setBodyDirect( String body ) {
		this.body = body;
	}	
	
	public void setBody( Object body ) {
		String str = null;
		if ( body != null ) {
			// Whitespace-only input becomes "" rather than null, so hasBody is true and it prints
			// as <a></a>.
			str =  body.toString().trim();
		}
		setBodyDirect( str );
	}

	public void setBodyNoEncoding( Object body ) {
		// The flag stays set, so later setBody calls are also printed without escaping.
		skipEncoding = true;
		setBody( body );
	}
	
	public XmlNode copy() {
		return new XmlNode( this );
	}
	
	public XmlNode getParent() {
		return parent;
	}
	
	/**
	 * Walks up the hierarchy to the root node
	 */
	public XmlNode getRoot() {
		if ( parent == null ) {
			return this;
		}
		return parent.getRoot();
	}
	
	/**
	 * Determine the parent/child combination, a string /e1/e2/e3 or
	 * similar.
	 */
	public String getPath() {
		if ( parent != null ) {
			return parent.getPath() + '/' + getName();
		} else {
			return '/' + getName();
		}
	}
		
	public boolean hasChildren() {
		return ! children.isEmpty();
	}
	
	/**
	 * IF a single element is present in the hierarchy the value is returned,
	 * else an exception is thrown
	 */
	public String getChildBodyForName( String name ) {
		// Looks at direct children only, not the whole subtree.
		List< XmlNode > nodes = findChildrenByName( name );
		if ( nodes.size() > 1 ) {
			throw new IndexOutOfBoundsException( "Expected only one" );
		} else if ( nodes.size() == 0 ) {
			return null;
		}
		return nodes.get( 0 ).getBody();
	}
	
	/**
	 * Is the copy for protection
	 */
	public List< XmlNode > getChildren() {
		// A new list each call; the nodes in it are the live children.
		return new ArrayList< XmlNode >( children );
	}

	/**
	 * Finds the direct children with the given name.
	*/
	public List< XmlNode > findChildrenByName( String name ) {
		// Only one level
		List< XmlNode > matches = new ArrayList< XmlNode >( children.size() / 2 );
		
		for ( XmlNode child : getChildren() ) {
			if ( child.getName().equals( name ) ) {
				matches.add( child );
			}
		}
		return matches;
	}
	
	/**
	 * Fetches nodes matching the path. Can match multiple children.
	 */
	public List< XmlNode > findChildrenByPath( String ... parts ) {
		// With no parts the result is an immutable list holding only this node.
		List< XmlNode > searchList = Collections.singletonList( this );
		
		for ( String part : parts ) {
			List< XmlNode > nextSearchList = new LinkedList< XmlNode >();
			
			for ( XmlNode source : searchList ) {
				nextSearchList.addAll( source.findChildrenByName( part ) );
			}
			searchList = nextSearchList;
		}
		return searchList;
	}
	
	/**
	 * Finds the first direct child with the given name.
	 * MAY return XmlNode.NULL if no node matches.
	 */
	public XmlNode firstByName( String name ) {
		
		List< XmlNode > children = findChildrenByName( name );
		
		if ( children.isEmpty() ) {
			// Callers must test isNull(), not null; mutators on NULL throw.
			return XmlNode.NULL;
		}
		return children.get( 0 );
	}
	
	/**
	 * Findes the first children matching the attribute value pair, else XmlNode.NULL
	 * @param name
	 * @param value
	 * @return XmlNode matched child in this ranks, else XmlNode.NULL.
	 */
	public XmlNode firstByAttributeValue(String name, String value) {
		for( XmlNode child: children ) {
			String test = child.getAttribute( name );
			
			if ( test != null ) {
				// A null value never matches, since equals(null) is false.
				if ( test.equals(value) ) {
					return(child);
				}									
			}			
		}		
		return( XmlNode.NULL );
	}

	/**
	 * Search down the hierarchy for the first named by the parts
	 */
	public XmlNode firstChildByPath( String ... parts ) {
		XmlNode node = this;
		
		for ( String part : parts ) {
			List< XmlNode > children = node.findChildrenByName( part );
			
			if ( children.isEmpty() ) {
				return XmlNode.NULL;
			}

			node = children.get( 0 );
		}
		return node;
	}
	
	public Map< String, String > getAttributes() {
		// Copied into a HashMap, so the returned map does not keep print order.
		return new HashMap< String, String >( attributes );
	}
	
	public String getAttribute( String name ) {
		return attributes.get( name );
	}

	/**
	 * Note this is a generic convention
	 */
	public String getId() {
		return attributes.get( config.convertName( ID_ATTRIBUTE ) );
	}
	
	/**
	 * Note this is a generic convention
	 */
	public String getIdRef() {
		return attributes.get( config.convertName( IDREF_ATTRIBUTE ) );
	}
	
	/**
	 * Resolves to id or idref
	 */
	public String getIdBest() {
		String id = getId();
		
		if ( id == null ) {
			id = getIdRef();
		}
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getBody() {
		return body;
	}

	public boolean hasBody() {
		return body != null;
	}

	/**
	 * If the body is empty, then the enclosed, as if printed
	 */
	public String getEnclosedAsString() {
		// A non-empty body is returned unescaped; otherwise each child is printed standalone at
		// depth 0 with its own Config.
		if ( ! StringUtil.isEmpty( body ) ) {
			return body;
		}
		
		StringBuilder builder = new StringBuilder();
		
		for ( XmlNode node : children ) {
			builder.append( node.toString() );
		}
		return builder.toString();
	}
	
	public void print( StringBuilder buffer ) {
		print( config, buffer, 0 );
	}
	
	protected void print( Config config, StringBuilder buffer, int depth ) {
		String indent;
		// Two spaces per nesting level, e.g. depth 3 gives six spaces.
		if ( config.padOutput ) {
			indent = StringUtil.repeat( "  ", depth );
		} else {
			indent = "";
		}
		
		if ( StringUtil.ne( comment ) ) {
			// The comment text is written as is, without escaping.
			buffer.append( indent ).append( "<!-- " ).append( comment ).append( " -->\n");
		}
		buffer.append( indent ).append( '<' ).append( name );
		
		for ( Map.Entry< String, String > attrib : attributes.entrySet() ) {
			String key = attrib.getKey();
			String value = escapeAttributeValue( attrib.getValue() );
			
			buffer.append( ' ' ).append( key ).append( "=\"" ).append( value ).append( '"');
		}

		// A node with neither body nor children prints self-closing, e.g. <a x="1"/>.
		if ( hasBody() || ( ! children.isEmpty() ) ) {
			buffer.append( '>' );
			
			if ( body != null ) {
				if ( skipEncoding ) {
					buffer.append( body );					
				} else {
					String bodyEscaped = escapeBody( body );
					buffer.append( bodyEscaped );
				}
			}
			
			// When both exist, the body is written before the child elements.
			if ( ! children.isEmpty() ) {
				buffer.append( '\n' );

				for ( XmlNode child : children ) {
					child.print( config, buffer, depth + 1 );
				}
				// The closing tag is indented only after child lines; a body-only element closes
				// on the same line.
				buffer.append( indent ).append( "</" ).append( name ).append( ">\n" );
			} else {
				buffer.append( "</" ).append( name ).append( ">\n" );
			}
		} else {
			buffer.append( "/>\n" );
		}
	}
	
	/**
	 * Compares to XmlNodes for same nesting and content
	 */
	public boolean isSame( XmlNode test ) {
		
		if ( this == test ) {
			return true;
		}
		
		// Name, attributes and child structure are compared recursively; body and comment are not.
		if ( ! testEqual( getName(), test.getName() ) ) {
			return false;
		}
		
		// Map equality, so attribute order does not matter.
		if ( ! testEqual( getAttributes(), test.getAttributes() ) ) {
			return false;
		}
		
		List< XmlNode > thisChildren = getChildren();
		List< XmlNode > testChildren = test.getChildren();
		
		if ( thisChildren.size() != testChildren.size() ) {
			return false;
		}

		Iterator< XmlNode > thisIt = thisChildren.iterator();
		Iterator< XmlNode > testIt = testChildren.iterator();
		
		while ( thisIt.hasNext() ) {
			XmlNode thisChild = thisIt.next();
			// Sizes were checked equal, so this iterator cannot run out first.
			XmlNode testChild = testIt.next();
			
			if ( ! thisChild.isSame( testChild ) ) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Used internally to encode XML attribute values.
	 */
	public static String escapeAttributeValue( String input ) {
		// The ampersand is replaced first, so later entities are not encoded twice.
		input = StringUtil.replaceSimple(input, "&", "&#38;");
		input = StringUtil.replaceSimple(input, "<", "&#60;");
		input = StringUtil.replaceSimple(input, "\"", "&#34;");
		return input;
	}
	
	/**
	 * Used internally to encode XML body values.
	 */
	public static String escapeBody( String input ) {
		// Order is important, or we miss encode the encoded
		input = StringUtil.replaceSimple(input, "&", "&#38;");
		// Runs after the & pass; reversed, "<" would end as "&#38;#60;".
		input = StringUtil.replaceSimple(input, "<", "&#60;");
		input = StringUtil.replaceSimple(input, ">", "&#62;");
		return input;
	}
	
	/**
	 * Used internally to test for equality.
	 */
	private static boolean testEqual( Object left, Object right ) {
		if ( ( left == null ) && ( right == null ) ) {
			return true;
		} else if ( ( left == null ) || ( right == null ) ) {
			// One or the other null
			return false;
		}
		return left.equals( right );
	}

	/**
	 * One instance is shared by all nodes of a tree built through addChild.
	 */
	private static class Config {
		/**
		 * Pad the output for nest levels
		 */
		boolean padOutput = true;
		
		/**
		 * When false, id and idref attribute names are lower-cased.
		 */
		boolean nameInCaps = true;
		
		public String convertName( String name ) {
			if ( nameInCaps ) {
				return name;
			}
			// Uses the default locale for lower-casing.
			return name.toLowerCase();
		}
	}
	
	/**
	 * Null object returned when a lookup finds no node
	 */
	private static final XmlNode NULL = new XmlNode( (String)null ) {
		
		// Mutators throw; getters still work, e.g. getName is null and getChildren is empty.
		public void setId( Object id ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public void setIdRef( Object id ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public void addAttribute( String name, Object value ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public boolean isNull() {
			return true;
		}

		public void setComment( String comment ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public XmlNode addChild( String name ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public void addChild( String name, Object value ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public void addChild( String name, Object value, String format ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public void detachFromParent() {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public void addChild( XmlNode child ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public void setBody( Object body, String format ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public void setBody( Object body ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}

		public void setBodyNoEncoding( Object body ) {
			throw new UnsupportedOperationException( "NULL NODE" );
		}
		
	};

	@Override
	public XmlNode getXmlNode() {
		return this;
	}

	@Override
	public String getXml() {
		StringBuilder buffer = new StringBuilder();
		print( buffer );
		return buffer.toString();
	}

	public String toString() {
		return getXml();
	}

}
// END class
