/*
 * Checks that a repeated name, or a repeated name and TYPE, replaces its element where it first
 * appeared while other TYPE values stay separate. It also checks that values and types are
 * escaped, with quotes changed only inside TYPE, and that track data is passed unchanged inside
 * CDATA.
 */
package com.callatia.busobj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RequestTest
{

@Test
public void replacesInPlaceAndKeepsTypedPropertiesApart()
{
  Request r = new Request();
  r.setProperty( "COMPANY_KEY", "8990" );
  r.setProperty( "PHONE", "HOME", "1" );
  r.setProperty( "PHONE", "WORK", "2" );
  r.setProperty( "AMOUNT", "1.00" );
  r.setProperty( "COMPANY_KEY", "8992" );
  r.setProperty( "PHONE", "HOME", "3" );
  assertEquals( "<DETAIL><COMPANY_KEY>8992</COMPANY_KEY><PHONE TYPE=\"HOME\">3</PHONE>"
    + "<PHONE TYPE=\"WORK\">2</PHONE><AMOUNT>1.00</AMOUNT></DETAIL>", r.asXML() );
}

@Test
public void escapesValuesButNotTrackData()
{
  Request r = new Request();
  r.setProperty( "NAME", "A&B <C> \"D\"" );
  r.setProperty( "PHONE", "a\"<&", "x" );
  r.setTrackData( "TRACK", "%B4111<&>?" );
  assertEquals( "<DETAIL><NAME>A&amp;B &lt;C&gt; \"D\"</NAME><PHONE TYPE=\"a&quot;&lt;&amp;\">x</PHONE>"
    + "<TRACK><![CDATA[%B4111<&>?]]></TRACK></DETAIL>", r.asXML() );
}

}
