package com.jaltatia.weblm.ewl.plugin;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  DomSerializer: 
 *  
 *  Takes a Document Object Model, and returns one long 
 *	string of XML.
 *			 
 */
public class DomSerializer 
{
    private Element  currentElement;
    /**
     * Never cleared: each serializeNode call appends to it and returns all text written so far by
     * this instance, including earlier calls.
     */
    private StringBuffer  output;
    private Document document = null;
    
    public DomSerializer ()
    {
        output                    = new StringBuffer("");
    }
    
    /**
     * Returns the default Object text, not the serialized XML; read the result of serializeNode
     * instead.
     */
    public java.lang.String toString() 
    {
        return super.toString();
    }
    
    /**
     * serialize - traverses the DOM tree for the specified node,
     * serializing each Node to the output and returns it as a 
     * string.
     * 
     */
    public String serializeNode (Node node)
    {
        // Recursive calls on children ignore the returned string because they write into the
        // shared buffer; only the outermost return matters. A null node writes nothing and returns
        // null.
        short nodeType = 0;
        
        // if the node is null, we're done.
        if (node == null) return null;
        
        int length = 0;
        Attr attrs[];
        
        //get the node type.
        nodeType = node.getNodeType();
        
        // Node types without a case here, such as comments, write nothing and their children are
        // not visited.
        switch (nodeType)
        {
		   case Node.DOCUMENT_NODE:
		   {
		       // get the child nodes.
		       NodeList childNodes = node.getChildNodes();
		       
		       // serialize each child.
		       for (int i = 0; i <  childNodes.getLength (); i++)
		       {
			     serializeNode (childNodes.item(i));
		       }
		       break;
		   }
		   case Node.ELEMENT_NODE:
		   {
		       // serialize the element's attributes
		       output.append ('<');
		       output.append (node.getNodeName ());
		       // Attributes are written sorted by name, so an element always serializes the same
		       // way whatever order the DOM map holds them in.
		       attrs          = sortedAttributes (node.getAttributes ());
			   
		       // output the attribute list
		       for (int i = 0; i < attrs.length; i++)
		       {
		          Attr attr     = attrs[i];
		          output.append (' ');
		          output.append (attr.getNodeName ());
		          output.append ("=\"");
		          // A double quote in the value becomes &quot;, which keeps it inside the
		          // double-quoted attribute.
		          output.append (escapeXml (attr.getNodeValue ()));
		          output.append ('\"');
		       }
			   
		       // end opening tag.
		       output.append ('>');
			   
			   
		       // recursively serialize the node's children
		       NodeList childNodes = node.getChildNodes();
			   
		       if (childNodes != null)
		       {
		          length        = childNodes.getLength ();
				  
		          // recurse on each child.
		          for (int i = 0; i < length; i++)
		          {
			          serializeNode (childNodes.item (i));
		          }
		       }
			   
		       break;
		   }
		   case Node.ENTITY_REFERENCE_NODE:
		   {
		       // output the entity reference
		       output.append ('&');
		       output.append (node.getNodeName ());
		       output.append (';');
		       break;
		   }
		   case Node.CDATA_SECTION_NODE:
		   {
			   
		       // output the CDATA section.
		       // 	There should be no children!
		       output.append ("<![CDATA[");
		       // CDATA text is written as is, without escaping.
		       output.append ( node.getNodeValue ());
		       output.append ("]]>");
		       break;
		   }
		   case Node.TEXT_NODE:
		   {
			   
		       // Output the Text
		       output.append (escapeXml (node.getNodeValue ()));
		       break;
		   }
		   case Node.PROCESSING_INSTRUCTION_NODE:
		   {
			   
		       // output the processing instruction
		       output.append ("<?");
		       output.append (node.getNodeName ());
		       String data   = node.getNodeValue ();
			   
			   if (data != null && data.length () > 0)
		       {
		          output.append (' ');
		          output.append (data);
		       }
		       // Each processing instruction is followed by a newline, and its data is preceded by
		       // a space only when non-empty, e.g. <?target?>.
		       output.append ("?>\n");
		       break;
		   }
        }
        
        // did we write out an opening tag above?
        if (nodeType == Node.ELEMENT_NODE) 
        {
		   // write out a closing element tag
		   output.append ("</");
		   // Every element gets an explicit closing tag, so an empty element comes out as <a></a>,
		   // never <a/>.
		   output.append (node.getNodeName ());
		   output.append ('>');
        }
        
        return output.toString();
    }
    
    /** Returns a sorted list of attributes. */
    private Attr[] sortedAttributes (NamedNodeMap attrs)
    {
		// A null map gives an empty array.
		int len = (attrs != null) ? attrs.getLength () : 0;
		Attr array[]  = new Attr[len];  
		
		for (int i = 0; i < len; i++)
		{
	    	array[i]  = (Attr)attrs.item (i);
		}
		
		// Selection sort by String.compareTo, which orders by UTF-16 code units and is
		// case-sensitive, so "Zeta" sorts before "alpha".
		for (int i = 0; i < len - 1; i++)
		{
	    	String name = array[i].getNodeName ();
	    	int index   = i;
	    	
	    	for (int j = i + 1; j < len; j++)
	    	{
	    	    String curName        = array[j].getNodeName ();
				
				if (curName.compareTo (name) < 0)
	    	    {
				   name               = curName;
		     	   index              = j;
	    	    }
			}
			
	    	if (index != i)
	    	{
	    	    Attr temp  = array[i];
				array[i]   = array[index];
	    	    array[index]  = temp;
	    	}
		}
		
		return (array);
    } // sortedAttributes(NamedNodeMap):Attr[]
    
    /**
     * Escapes the given string so that it can be placed safely
     * inside XML. If the escaped string is not a legitimate
     * XML value, strange things could happen.
     * <p>
     * <em>Note:</em> This function is used internally for 
     * processing text nodes and attribute values.
     * 	
     */
    private String escapeXml (String s)
	{
		StringBuffer lstr = new StringBuffer ();     
		// A null string escapes to an empty string. Apostrophes are left as they are.
		int length = (s != null) ? s.length() : 0;
		
		for (int i = 0; i < length; i++)
		{
	    	char c = s.charAt(i);
	    	
	    	switch (c)
	    	{
			   case '<':
			   {
	    	    	lstr.append ("&lt;");
	    	    	break;
			   }
			   case '>':
			   {
	    	    	lstr.append ("&gt;");
	    	    	break;
			   }
			   case '&':
			   {
	    	    	lstr.append ("&amp;");
	    	    	break;
			   }
			   case '"':
			   {
	    	    	lstr.append ("&quot;");
	    	    	break;
			   }
			   // Carriage returns are dropped, so "a\r\nb" becomes "a\nb".
			   case '\r':
	    	    break;
			
			 default:
	    	    lstr.append (c);
			}
	    }
	
		return (lstr.toString ());
	} // escapeXml(String):String
	
	

    public static void main (String[] args)
    {
	}// main(String[]):void
}
