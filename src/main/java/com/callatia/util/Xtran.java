/*
 * Sends a Request to a remote server over one TCP socket per call and returns the decoded reply
 * text. submit runs three steps in order. createXML encodes the request XML by encryption type and
 * wraps it in a REQUEST element carrying the company key. sendRequest writes it and reads until a
 * closing RESPONSE tag arrives, and decodeResponse strips the RESPONSE tags and reverses the
 * encoding. Every setting comes from the XtranProperties argument, and the class keeps no fields.
 */
package com.callatia.util;

import com.callatia.busobj.Request;
import com.callatia.crypto.EPXEncrypt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Arrays;

import org.apache.regexp.RE;

public class Xtran
{

/**
 * Blocks until a complete response arrives or the read retries run out; every failure, from an
 * unknown type to a refused connection, reaches the caller as EPXException.
 */
public String submit( Request request, XtranProperties properties ) throws EPXException
{
  byte[]  tmpArray = createXML(request, properties).getBytes();
  byte[]  resArray = sendRequest(tmpArray,properties);
  String  result   = decodeResponse(resArray,properties);
  return(result);
}

private String createXML( Request request, XtranProperties properties ) throws EPXException
{
  EPXEncrypt  encrypt = new EPXEncrypt();
  byte[]    tmpArray = null; 

  // The company key goes into the attribute as is, in clear text outside the encoded body.
  String xmlRequest  = "<REQUEST KEY=\"" + properties.getCompanyKey() + "\">";
  // Every branch ends with base64 so the body is printable text; NONE applies only base64 and XOR
  // applies the pin first. DES and TDES run the same code and can differ only through what the
  // properties report, such as getEncryptionAlgorithm and the key getSecurityKey returns for that
  // type.
  switch( properties.getEncryptionType() )
  {
    case XtranProperties.NONE :
      tmpArray = request.asXML().getBytes();
      tmpArray = encrypt.base64Encrypt( tmpArray );
      xmlRequest = xmlRequest + new String(tmpArray);
      break;

    case XtranProperties.XOR :
      tmpArray = request.asXML().getBytes();
      tmpArray = encrypt.XOREncrypt(tmpArray, properties.getPin());
      tmpArray = encrypt.base64Encrypt(tmpArray);
      xmlRequest = xmlRequest + new String(tmpArray);
      break;

    case XtranProperties.DES :
      tmpArray = request.asXML().getBytes();
      tmpArray = encrypt.encrypt(tmpArray,properties);
      tmpArray = encrypt.base64Encrypt(tmpArray);
      xmlRequest = xmlRequest + new String(tmpArray);
      break;

    case XtranProperties.TDES :
      tmpArray = request.asXML().getBytes();
      tmpArray = encrypt.encrypt(tmpArray,properties);
      tmpArray = encrypt.base64Encrypt(tmpArray);
      xmlRequest = xmlRequest + new String(tmpArray);
      break;

    default:
      // An unknown type fails here, before any socket is opened.
      throw new EPXException("Invalid encryption type specified: " + properties.getEncryptionType() );
  }
  xmlRequest = xmlRequest + "</REQUEST>";
  return( xmlRequest );
}


private byte[] sendRequest( byte[] pXMLRequest, XtranProperties properties ) throws EPXException
{
  // comBufferSize is both the initial buffer length and the growth step; socketRetries caps the
  // reads in a row that bring no data.
  int comBufferSize = properties.getComBufferSize();
  int socketRetries = properties.getSocketRetries();
  
  byte[] xmlResponse = new byte[comBufferSize];
  RE responseTerminator = null;

  byte[] buf            = null;
  int    numRead        = 0;
  int    numTries       = 0;

  boolean responseComplete = false;

  // try-with-resources closes the socket even when a read or write throws; the explicit closes at
  // the end run only on the normal path.
  try( Socket socket = new Socket( properties.getServerIP(), properties.getServerPort() ) )
  {
    // Each read waits at most this many milliseconds and then throws InterruptedIOException
    // (SocketTimeoutException extends it), which the inner catch turns into another try.
    socket.setSoTimeout( properties.getSocketTimeout() );

    // The closing tag may carry attributes; it is tested against all bytes received so far, so a
    // tag split across two reads is still found.
    responseTerminator = new RE("</RESPONSE[^>]*>");

    FilterOutputStream   dataOutStream = new DataOutputStream( socket.getOutputStream() );
    BufferedOutputStream outStream = new BufferedOutputStream( dataOutStream, comBufferSize);

    FilterInputStream   dataInStream = new DataInputStream( socket.getInputStream() );
    BufferedInputStream inStream = new BufferedInputStream( dataInStream, comBufferSize);


    // Write the request out to the portal
    outStream.write(pXMLRequest,0,pXMLRequest.length);
    outStream.flush();

    // numTries counts reads in a row without data and is reset whenever data arrives. Example: 10
    // retries with a 10000 ms timeout end the loop after about 100 seconds of silence. At end of
    // stream read returns -1 without waiting, so the tries are used up at once, and a retries
    // value of 0 or less skips reading entirely.
    while( (responseComplete == false) && (numTries++ < socketRetries) )
    {
      try
      {
        // Grows in steps of comBufferSize, e.g. a full 2048-byte buffer becomes 4096, so read
        // always has room to fill.
        if( numRead == xmlResponse.length )
        {
          // The buffer is full so make room for more
          xmlResponse = Arrays.copyOf( xmlResponse, numRead + comBufferSize );
        }
        int bytesRead = inStream.read( xmlResponse, numRead, xmlResponse.length - numRead );
        if( bytesRead > 0 )
        {
          // We received some data so append it to our buffer
          numRead = numRead + bytesRead;
          numTries = 0;
          // match looks anywhere in the text, so bytes that follow the closing tag in the same
          // read stay in the buffer and are returned too.
          if(  responseTerminator.match( new String(xmlResponse,0,numRead) )  )
          {
            // We are done!
            responseComplete = true;
          }
        }
      }
      catch( InterruptedIOException e )
      {
        // Goes to standard error, so it still shows on the console when XtranTest has redirected
        // standard output.
        System.err.println("Read timed out. Num tries = " + numTries);
      }
    }
  
    inStream.close();
    dataInStream.close();
    outStream.close();
    dataOutStream.close();
    socket.close();
  }
  catch( Exception e )
  {
    // Connection errors, write errors and any other exception from the block leave wrapped in
    // EPXException.
    throw new EPXException( e );
  }

  // Reached when the tries ran out or the stream ended before the closing tag appeared.
  if( responseComplete == false )
  {
    throw new EPXException( "Incomplete response: " + numRead + " bytes read, no </RESPONSE>" );
  }

  buf = new byte[numRead];
  for( int i = 0 ; i < numRead ; i++ )
  {
    buf[i] = xmlResponse[i];
  }

  return(buf);
}

private String decodeResponse( byte[] pResponse, XtranProperties properties ) throws EPXException
{
  try
  {
    // Removes every opening and closing RESPONSE tag, attributes included, leaving only the text
    // around and between them for base64 decoding.
    RE repl = new RE("</?RESPONSE[^>]*>");
    EPXEncrypt encrypt = new EPXEncrypt();
    String response = new String(pResponse);
    response = repl.subst(response,"");
    byte[] tmpArray = response.getBytes();
    // Mirrors createXML in reverse: base64 first, then the cipher chosen by the type.
    tmpArray = encrypt.base64Decrypt(tmpArray);
    String result = new String();
    switch( properties.getEncryptionType() )
    {
    case XtranProperties.NONE:
      result = new String(tmpArray);
      break;
      case XtranProperties.DES:
      tmpArray = encrypt.decrypt(tmpArray, properties);
      result = new String(tmpArray);
      break;
      case XtranProperties.TDES:
      tmpArray = encrypt.decrypt(tmpArray, properties);
      result = new String(tmpArray);
      break;
    case XtranProperties.XOR:
      // XOR with the same pin undoes the XOR applied when sending.
      tmpArray = encrypt.XOREncrypt(tmpArray, properties.getPin());
      result = new String(tmpArray);
      break;
    default:
    throw new EPXException("Invalid encryption type:" + properties.getEncryptionType() );
    }
    return(result);
  }
  catch( Exception e )
  {
    // This also wraps the EPXException from the default case, so callers see it nested.
    throw new EPXException( e );
  }
}

/**
 * Doubles the length, following each byte with a zero: {0x41, 0x42} becomes {0x41, 0, 0x42, 0},
 * the UTF-16LE form of ASCII text.
 */
private byte[]  addUnicodeBytes( byte[] pOrigArray )
{
int i = 0;
int j = 0;
int numBytes = pOrigArray.length * 2;
  byte[] unicodeArray = new byte[ numBytes ];
  while( i < pOrigArray.length )
  {
    unicodeArray[j] = pOrigArray[i++];
    unicodeArray[j+1] = 0;
    j = j + 2;
  }
  return( unicodeArray );
}

/**
 * Keeps the bytes at even indexes, undoing addUnicodeBytes; an odd length such as 5 yields 3
 * bytes, from indexes 0, 2 and 4.
 */
private byte[]  stripUnicodeBytes( byte[] pUnicodeArray )
{
int i = 0;
int j = 0;
  byte[] asciiArray = new byte[ (pUnicodeArray.length + 1) / 2 ];
  for( i = 0 ; i < asciiArray.length ; i++ )
  {
    asciiArray[i] = pUnicodeArray[j];
    j = j + 2;
  }
  return( asciiArray );
}

/**
 * Base64-decodes the payload, deciphers it with a key and algorithm name given here rather than
 * from properties, and prints each stage as text and as hex via makeString.
 */
private void dumpDES(byte[] encrypted) throws EPXException
{
  EPXEncrypt encrypt = new EPXEncrypt();

  byte[] tmpArray = encrypt.base64Decrypt(encrypted);
  byte[] outArray = encrypt.decrypt(tmpArray, "1234512345123451", "DES/ECB");

  System.out.println("DESed then Base64 encrypted string (xml tags stripped)----------------------------------------------------------");
  System.out.println(new String(encrypted));

  System.out.println("DESed then Base64 encrypted string as hex----------------------------------------------------------");
  System.out.println(encrypt.makeString(encrypted));

  System.out.println("After base64 decrypting as hex ----------------------------------------------------------");
  System.out.println(encrypt.makeString(tmpArray));

  System.out.println("After DES decrypting ----------------------------------------------------------");
  System.out.println(new String(outArray));

  System.out.println("After DES decrypting as hex ----------------------------------------------------------");
  System.out.println(encrypt.makeString(outArray));
}

/**
 * Same stages as dumpDES, with the triple-DES algorithm name and its own key.
 */
private void dumpTDES(byte[] encrypted) throws EPXException
{
  EPXEncrypt encrypt = new EPXEncrypt();

  byte[] tmpArray = encrypt.base64Decrypt(encrypted);
  byte[] outArray = encrypt.decrypt(tmpArray, "123451234512345115432154321543214512345112345123", "DES-EDE3/ECB");

  System.out.println("TDESed then Base64 encrypted string (xml tags stripped)----------------------------------------------------------");
  System.out.println(new String(encrypted));

  System.out.println("TDESed then Base64 encrypted string as hex----------------------------------------------------------");
  System.out.println(encrypt.makeString(encrypted));

  System.out.println("After base64 decrypting as hex ----------------------------------------------------------");
  System.out.println(encrypt.makeString(tmpArray));

  System.out.println("After TDES decrypting ----------------------------------------------------------");
  System.out.println(new String(outArray));

  System.out.println("After TDES decrypting as hex ----------------------------------------------------------");
  System.out.println(encrypt.makeString(outArray));
}

/**
 * Same stages, using XOR against a pin given here in place of a cipher.
 */
private void dumpXOR(byte[] encrypted)
{
  EPXEncrypt encrypt = new EPXEncrypt();

  byte[] tmpArray = encrypt.base64Decrypt(encrypted);
  byte[] outArray = encrypt.XOREncrypt(tmpArray, "1234");

  System.out.println("XORed then Base64 encrypted string (xml tags stripped)----------------------------------------------------------");
  System.out.println(new String(encrypted));

  System.out.println("XORed then Base64 encrypted string as hex----------------------------------------------------------");
  System.out.println(encrypt.makeString(encrypted));

  System.out.println("After base64 decrypting as hex ----------------------------------------------------------");
  System.out.println(encrypt.makeString(tmpArray));

  System.out.println("After XOR decrypting ----------------------------------------------------------");
  System.out.println(new String(outArray));

  System.out.println("After XOR decrypting as hex ----------------------------------------------------------");
  System.out.println(encrypt.makeString(outArray));
}

/**
 * Prints only the base64 stage, taking the payload as a String.
 */
private void dump(String base64string)
{
  EPXEncrypt encrypt = new EPXEncrypt();
  
  byte[] tmpArray = base64string.getBytes();
  tmpArray = encrypt.base64Decrypt(tmpArray);

  System.out.println("Base64 encrypted string (xml tags stripped)----------------------------------------------------------");
  System.out.println(base64string);

  System.out.println("Base64 encrypted string (xml tags stripped) as hex bytes ----------------------------------------------------------");
  System.out.println(encrypt.makeString(base64string.getBytes()));

  System.out.println("After base64 decrypting ----------------------------------------------------------");
  System.out.println(new String(tmpArray));

  System.out.println("After base64 decrypting (as hex bytes)----------------------------------------------------------");
  System.out.println( encrypt.makeString(tmpArray) );
  
  System.out.println("----------------------------------------------------------");
}

}
