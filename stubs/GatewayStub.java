// A plain stand-in for the card payment gateway, which can't be had here: it answers each request with the
// request's own XML, encrypted back the way it came. It uses only the JDK, not the client's own code.
// Start: java stubs/GatewayStub.java [port] [merchants file]   (defaults 8686 and stubs/merchants.properties)

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class GatewayStub
{
  private static final Pattern REQUEST = Pattern.compile( "<REQUEST KEY=\"([^\"]*)\">(.*)</REQUEST>", Pattern.DOTALL );

public static void main( String[] args ) throws Exception
{
  int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8686;
  Properties merchants = new Properties();
  try( FileReader reader = new FileReader( args.length > 1 ? args[1] : "stubs/merchants.properties" ) )
  {
    merchants.load( reader );
  }
  try( ServerSocket server = new ServerSocket( port ) )
  {
    System.out.println( "listening on port " + server.getLocalPort() );
    while( true )
    {
      try( Socket socket = server.accept() )
      {
        answer( socket, merchants );
      }
      catch( Exception e )
      {
        System.err.println( "no answer: " + e );
      }
    }
  }
}

private static void answer( Socket pSocket, Properties pMerchants ) throws Exception
{
  InputStream in = pSocket.getInputStream();
  ByteArrayOutputStream received = new ByteArrayOutputStream();
  byte[] buf = new byte[4096];
  int n;
  while( !received.toString( StandardCharsets.ISO_8859_1 ).contains( "</REQUEST>" ) && (n = in.read( buf )) > 0 )
  {
    received.write( buf, 0, n );
  }
  Matcher m = REQUEST.matcher( received.toString( StandardCharsets.ISO_8859_1 ) );
  if( !m.find() )
  {
    throw new Exception( "not a <REQUEST KEY=\"...\">...</REQUEST>" );
  }
  String merchant = pMerchants.getProperty( m.group( 1 ) );
  if( merchant == null )
  {
    throw new Exception( "unknown company key " + m.group( 1 ) );
  }
  String[] setting = merchant.split( "," );
  byte[] xml = crypt( Cipher.DECRYPT_MODE, Base64.getDecoder().decode( m.group( 2 ).trim() ), setting );
  DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( xml ) );
  byte[] payload = Base64.getEncoder().encode( crypt( Cipher.ENCRYPT_MODE, xml, setting ) );
  OutputStream out = pSocket.getOutputStream();
  out.write( "<RESPONSE>".getBytes( StandardCharsets.ISO_8859_1 ) );
  out.write( payload );
  out.write( "</RESPONSE>".getBytes( StandardCharsets.ISO_8859_1 ) );
  out.flush();
}

// pSetting: NONE, or XOR and the PIN, or DES / TDES and the hex key
private static byte[] crypt( int pMode, byte[] pData, String[] pSetting ) throws Exception
{
  switch( pSetting[0] )
  {
    case "NONE":
      return( pData );
    case "XOR":
      byte[] pin = pSetting[1].getBytes( StandardCharsets.ISO_8859_1 );
      byte[] result = new byte[pData.length];
      for( int i = 0 ; i < pData.length ; i++ )
      {
        result[i] = (byte)( pData[i] ^ pin[i % pin.length] );
      }
      return( result );
    case "DES":
    case "TDES":
      String algorithm = pSetting[0].equals( "DES" ) ? "DES" : "DESede";
      Cipher cipher = Cipher.getInstance( algorithm + "/ECB/PKCS5Padding" );
      cipher.init( pMode, new SecretKeySpec( HexFormat.of().parseHex( pSetting[1] ), algorithm ) );
      return( cipher.doFinal( pData ) );
    default:
      throw new Exception( "unknown encryption " + pSetting[0] );
  }
}

}
