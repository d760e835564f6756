/*
 * Checks XtranProperties validation and how the security key depends on the encryption type.
 */
package com.callatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class XtranPropertiesTest
{

@Test
public void rejectsMissingOrShortKeyAndUnknownEncryptionType()
{
  XtranProperties p = new XtranProperties();
  assertThrows( EPXException.class, () -> p.setSecurityKey( null ) );
  assertThrows( EPXException.class, () -> p.setSecurityKey( "123451234512345" ) );
  // Each call is checked alone, so a null key, a 15-digit key and type 4 must each throw
  // EPXException.
  assertThrows( EPXException.class, () -> p.setEncryptionType( 4 ) );
}

@Test
public void expandsShortKeyForTripleDesOnly() throws EPXException
{
  XtranProperties p = new XtranProperties();
  p.setSecurityKey( "1234512345123451" );
  p.setEncryptionType( XtranProperties.DES );
  assertEquals( "1234512345123451", p.getSecurityKey() );
  p.setEncryptionType( XtranProperties.TDES );
  // Under TDES this 16-digit key becomes 48 digits: the key, then the key reversed, then the key
  // with its two 8-digit halves swapped. Under DES the key is left as it was set.
  assertEquals( "123451234512345115432154321543214512345112345123", p.getSecurityKey() );
  assertEquals( "DES-EDE3/ECB", p.getEncryptionAlgorithm() );
}

}
