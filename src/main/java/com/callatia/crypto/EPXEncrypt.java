/*
 * Wraps the byte ciphers used for gateway traffic: Base64, a repeating-PIN XOR, and DES or triple
 * DES in ECB mode with PKCS5 padding. Both encrypt and the two-argument decrypt take the hex key
 * and algorithm name from XtranProperties, and all DES work goes through crypt. makeString renders
 * bytes as hex for display.
 */
package com.callatia.crypto;

import com.callatia.util.EPXException;
import com.callatia.util.XtranProperties;

import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EPXEncrypt
{

public byte[] base64Encrypt( byte[] pData )
{
  return( Base64.getEncoder().encode( pData ) );
}

public byte[] base64Decrypt( byte[] pData )
{
  return( Base64.getDecoder().decode( pData ) );
}

/**
 * XORs each byte with the PIN's bytes in turn; applied twice it gives the data back.
 */
public byte[] XOREncrypt( byte[] pData, String pPin )
{
  // An empty PIN makes the modulus below zero and throws ArithmeticException, while empty data
  // gives an empty array.
  byte[] pin = pPin.getBytes();
  byte[] result = new byte[pData.length];
  for( int i = 0 ; i < pData.length ; i++ )
  {
    // The PIN repeats across the data, so with PIN "1234" the fifth byte uses '1' again; 'A'
    // (0x41) with '1' (0x31) gives 0x70.
    result[i] = (byte)( pData[i] ^ pin[i % pin.length] );
  }
  return( result );
}

public byte[] encrypt( byte[] pData, XtranProperties pProperties ) throws EPXException
{
  return( crypt( Cipher.ENCRYPT_MODE, pData, pProperties.getSecurityKey(), pProperties.getEncryptionAlgorithm() ) );
}

public byte[] decrypt( byte[] pData, XtranProperties pProperties ) throws EPXException
{
  return( decrypt( pData, pProperties.getSecurityKey(), pProperties.getEncryptionAlgorithm() ) );
}

/**
 * pKey is hex digits, pAlgorithm "DES/ECB" or "DES-EDE3/ECB".
 */
public byte[] decrypt( byte[] pData, String pKey, String pAlgorithm ) throws EPXException
{
  return( crypt( Cipher.DECRYPT_MODE, pData, pKey, pAlgorithm ) );
}

public String makeString( byte[] pData )
{
  // Gives lowercase pairs split by spaces, so bytes 0x0A and 0xFF give "0a ff".
  return( HexFormat.ofDelimiter(" ").formatHex( pData ) );
}

private byte[] crypt( int pMode, byte[] pData, String pKey, String pAlgorithm ) throws EPXException
{
  try
  {
    // "DES-EDE3/ECB" becomes "DESede/ECB/PKCS5Padding", and the key algorithm below is the text
    // before the first slash, "DESede".
    String transformation = pAlgorithm.replace( "DES-EDE3", "DESede" ) + "/PKCS5Padding";
    String keyAlgorithm = transformation.substring( 0, transformation.indexOf('/') );
    Cipher cipher = Cipher.getInstance( transformation );
    cipher.init( pMode, new SecretKeySpec( HexFormat.of().parseHex( pKey ), keyAlgorithm ) );
    return( cipher.doFinal( pData ) );
  }
  catch( Exception e )
  {
    // Bad hex in the key, an unknown transformation or bad padding on decrypt all end here,
    // wrapped with their cause.
    throw new EPXException( e );
  }
}

}
