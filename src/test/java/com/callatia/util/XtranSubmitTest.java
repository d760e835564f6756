/*
 * Runs Xtran.submit end to end against the gateway stub, which is started once as a separate JVM
 * and shared by every test through its port. The stub echoes the request's XML, so most tests
 * expect the answer to equal the request's own asXML. The tests cover each encryption mode,
 * answers that take many reads, the XtranTest program writing its output file, and failures from a
 * refused connection or an unknown company key.
 */
package com.callatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.callatia.busobj.Request;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class XtranSubmitTest
{
  private static Process s_stub;
  private static int s_stubPort;

// starts the stand-in gateway as the README does, on a free port
@BeforeClass
public static void startStub() throws Exception
{
  // Port "0" lets the system pick a free port. The relative path means the tests must run from the
  // project root, and the stub's errors are shown through the inherited stderr.
  s_stub = new ProcessBuilder( Path.of( System.getProperty("java.home"), "bin", "java" ).toString(),
    "stubs/GatewayStub.java", "0" ).redirectError( ProcessBuilder.Redirect.INHERIT ).start();
  String first = new BufferedReader( new InputStreamReader( s_stub.getInputStream() ) ).readLine();
  // The first line must read "listening on port N"; the text before the last space is checked and
  // the rest is parsed as the port. If the stub exits first, readLine gives null and this throws.
  assertEquals( "listening on port", first.substring( 0, first.lastIndexOf(' ') ) );
  s_stubPort = Integer.parseInt( first.substring( first.lastIndexOf(' ') + 1 ) );
}

@AfterClass
public static void stopStub()
{
  s_stub.destroy();
}

private static XtranProperties local( int pPort )
{
  XtranProperties p = new XtranProperties();
  p.setServerIP( "127.0.0.1" );
  p.setServerPort( pPort );
  return( p );
}

private static Request sample( String pCompanyKey )
{
  Request r = new Request();
  new XtranTest().setTestProperties( r );
  // Setting COMPANY_KEY again replaces the sample's value in place, so the element order and the
  // expected XML stay the same.
  r.setProperty( "COMPANY_KEY", pCompanyKey );
  return( r );
}

private void assertRoundTrip( String pCompanyKey, int pType ) throws Exception
{
  Request r = sample( pCompanyKey );
  XtranProperties p = local( s_stubPort );
  // The stub chooses its decryption by the REQUEST KEY it receives, so each company key here
  // stands for one encryption mode.
  p.setCompanyKey( pCompanyKey );
  p.setSecurityKey( "1234512345123451" );
  p.setPin( "1234" );
  p.setEncryptionType( pType );
  assertEquals( r.asXML(), new Xtran().submit( r, p ) );
}

@Test
public void sampleRequestComesBackInEveryMode() throws Exception
{
  assertRoundTrip( "8990", XtranProperties.NONE );
  assertRoundTrip( "8991", XtranProperties.XOR );
  assertRoundTrip( "8992", XtranProperties.DES );
  assertRoundTrip( "8993", XtranProperties.TDES );
}

@Test
public void answerLongerThanBufferInManyReadsComesBackWhole() throws Exception
{
  Request r = sample( "8990" );
  XtranProperties p = local( s_stubPort );
  p.setCompanyKey( "8990" );
  // A 64-byte buffer is shorter than the answer, so it has to be read in several pieces and
  // joined.
  p.setComBufferSize( 64 );
  p.setSocketRetries( 1 );
  assertEquals( r.asXML(), new Xtran().submit( r, p ) );
}

@Test
public void programWritesRequestAndAnswerToModeFile() throws Exception
{
  // Saved because the program may redirect System.out; the finally block puts it back.
  PrintStream console = System.out;
  System.setProperty( "xtran.server", "127.0.0.1" );
  System.setProperty( "xtran.port", String.valueOf( s_stubPort ) );
  Path file = Path.of( "XOR.txt" );
  try
  {
    XtranTest.main( new String[] { "XOR" } );
    // Flushes pending output so that the file is complete before it is read.
    System.out.flush();
    String xml = sample( "8991" ).asXML();
    // The file must hold the request XML, a separator line and the echoed answer, built with
    // company key 8991.
    assertEquals( Arrays.asList( xml, "_____________________________________", xml ), Files.readAllLines( file ) );
  }
  finally
  {
    System.setOut( console );
    System.clearProperty( "xtran.server" );
    System.clearProperty( "xtran.port" );
    Files.deleteIfExists( file );
  }
}

@Test
public void refusedOrUnansweredRequestThrows() throws Exception
{
  int port;
  // Binding a port and then closing it gives a port with no listener, so connecting to it is
  // refused.
  try( ServerSocket free = new ServerSocket( 0 ) )
  {
    port = free.getLocalPort();
  }
  XtranProperties p = local( port );
  assertThrows( EPXException.class, () -> new Xtran().submit( new Request(), p ) );
  // the gateway closes without a </RESPONSE> for a company key it doesn't know
  assertThrows( EPXException.class, () -> new Xtran().submit( sample( "1" ), local( s_stubPort ) ) );
}

}
