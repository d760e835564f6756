/*
 * Command-line driver that builds a sample Request and configures XtranProperties for the
 * encryption mode named by the first argument. It submits the request through Xtran and prints the
 * request XML and the response. The server address and port can be overridden with the system
 * properties xtran.server and xtran.port.
 */
package com.callatia.util;

import com.callatia.busobj.Request;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class XtranTest
{

/**
 * Fills the request with a fixed sample transaction; main overwrites COMPANY_KEY per mode so the
 * request and the properties carry the same key.
 */
public void setTestProperties(Request request)
{
  
  request.setProperty("COMPANY_KEY","8990");
  request.setProperty("SERVICE","CC");
  request.setProperty("SERVICE_TYPE","DEBIT");
  request.setProperty("SERVICE_SUBTYPE","AUTH");
  request.setProperty("SERVICE_FORMAT","1010");
  request.setProperty("TERMINAL_ID","PC-9999");
  request.setProperty("PIN","1234");
  request.setProperty("SEQUENCE_NUMBER","1");
  request.setProperty("BATCH_ID","1");
  request.setProperty("AMOUNT","1.00");
  request.setProperty("CURRENCY_CODE","840");
  request.setProperty("ACCOUNT_NUMBER","4111111111111111");
  request.setProperty("EXPIRATION","1002");

  request.setProperty("FIRST_NAME","Jane");
  request.setProperty("LAST_NAME","Doe");
  request.setProperty("ADDRESS","1 Example Way");
  request.setProperty("CITY","Sampletown");
  request.setProperty("STATE","ZZ");
  request.setProperty("ZIP","99999");
  
  request.setProperty("PHONE","HOME","15555550100");
  request.setProperty("PHONE","WORK","15555550101");
  
  request.setProperty("POSTAL_CODE","99999");
  request.setProperty("TRANSACTION_INDICATOR","1");
  
  request.setProperty("USER_DATA_0","Test Desk");
  request.setProperty("VERBOSE_RESPONSE", "1");

  request.setTrackData("USER_DATA_1","Hello McFly");
}

public static void main(String[] args)
{
  // Each of the four recognized words, in any case, sends standard output to a file named after
  // the argument as typed, e.g. "des" gives "des.txt". If the file cannot be opened, the stack
  // trace is printed and the console stays. Any other argument keeps the console and runs with no
  // encryption.
  if ( args.length > 0 )
  {
    if ( args[0].equalsIgnoreCase("clear") )
    {
      try
      {
        FileOutputStream foStream  = new FileOutputStream( args[0] + ".txt");
        System.setOut( new PrintStream(foStream) );
      } 
      catch (Exception e )
      {
        e.printStackTrace();
      }
    }
    if ( args[0].equalsIgnoreCase("DES") )
    {
      try
      {
        FileOutputStream foStream  = new FileOutputStream( args[0] + ".txt");
        System.setOut( new PrintStream(foStream) );
      } 
      catch (Exception e )
      {
        e.printStackTrace();
      }
    }
    if ( args[0].equalsIgnoreCase("TDES") )
    {
      try
      {
        FileOutputStream foStream  = new FileOutputStream( args[0] + ".txt");
        System.setOut( new PrintStream(foStream) );
      } 
      catch (Exception e )
      {
        e.printStackTrace();
      }
    }
    if ( args[0].equalsIgnoreCase("XOR") )
    {
      try
      {
        FileOutputStream foStream  = new FileOutputStream( args[0] + ".txt");
        System.setOut( new PrintStream(foStream) );
      } 
      catch (Exception e )
      {
        e.printStackTrace();
      }
    }
  }
  
  try
  {
    XtranTest xtranTest = new XtranTest();

    Xtran x = new Xtran();

    Request r = new Request();

    XtranProperties p = new XtranProperties();
    // Unset properties keep the defaults; Integer.getInteger also falls back to the default when
    // the value is not a number.
    p.setServerIP( System.getProperty("xtran.server", p.getServerIP()) );
    p.setServerPort( Integer.getInteger("xtran.port", p.getServerPort()) );
    xtranTest.setTestProperties(r);
    p.setCompanyKey("8990");

    // DES and TDES need a key of at least 16 characters, which getSecurityKey expands to 48 for
    // TDES. The type is checked when the key is read, so setting the key before the type is fine.
    if ( args.length > 0 && args[0].equalsIgnoreCase("DES") )
    {
      r.setProperty("COMPANY_KEY","8992");
      p.setCompanyKey("8992");
      p.setSecurityKey("1234512345123451");
      p.setEncryptionType(XtranProperties.DES);
    }
    if ( args.length > 0 && args[0].equalsIgnoreCase("TDES") )
    {
      r.setProperty("COMPANY_KEY","8993");
      p.setCompanyKey("8993");
      p.setSecurityKey("1234512345123451");
      p.setEncryptionType(XtranProperties.TDES);
    }
    if ( args.length > 0 && args[0].equalsIgnoreCase("XOR") )
    {
      r.setProperty("COMPANY_KEY","8991");
      p.setCompanyKey("8991");
      // XOR uses the pin in place of the security key.
      p.setPin("1234");
      p.setEncryptionType(XtranProperties.XOR);
    }

    // The request XML is printed only after a response arrives, so nothing is printed when submit
    // throws.
    String response = x.submit(r,p);

    System.out.println( r.asXML() );
    System.out.println( "_____________________________________" );
    System.out.println( response );
    
  }
  catch (Exception e)
  {
    e.printStackTrace();
  }
  
}

}
