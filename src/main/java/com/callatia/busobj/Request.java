package com.callatia.busobj;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A gateway request: one element per property, in the order first set, inside <DETAIL>.
 */
public class Request
{
  // keyed by the opening tag, so that a name, or a name with a type, set again is replaced in place
  private Map<String, String> m_elements = new LinkedHashMap<String, String>();

public void setProperty( String pName, String pValue )
{
  put( "<" + pName + ">", pName, escape( pValue ) );
}

public void setProperty( String pName, String pType, String pValue )
{
  put( "<" + pName + " TYPE=\"" + escape( pType ).replace( "\"", "&quot;" ) + "\">", pName, escape( pValue ) );
}

public void setTrackData( String pName, String pValue )
{
  put( "<" + pName + ">", pName, "<![CDATA[" + pValue + "]]>" );
}

public String asXML()
{
  return( "<DETAIL>" + String.join( "", m_elements.values() ) + "</DETAIL>" );
}

private void put( String pOpenTag, String pName, String pContent )
{
  m_elements.put( pOpenTag, pOpenTag + pContent + "</" + pName + ">" );
}

private String escape( String pText )
{
  return( pText.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
}

}
