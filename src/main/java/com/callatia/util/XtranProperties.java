/*
 * Holds the connection, key and encryption settings that Xtran reads on each submit, starting from
 * the field defaults. The encryption type, limited to the four constants, picks the algorithm name
 * from a table indexed by type. The type also decides whether getSecurityKey expands a short key
 * for triple DES. Only setSecurityKey and setEncryptionType check their input.
 */
package com.callatia.util;

public class XtranProperties
{
  /**
   * The values double as indexes into m_encryptionAlgorithm, so they must stay 0 to 3 in this
   * order.
   */
  public static final int NONE = 0;
  public static final int XOR = 1;
  public static final int DES = 2;
  public static final int TDES = 3;

  private String m_serverIP = "203.0.113.10";
  private int    m_serverPort = 86; 
  private int    m_serverTimeout = 0;
  private int    m_serverDelay = 0;
  
  private String m_companyKey = "1";
  
  private String m_securityKey = "----";
  private String m_pin = "----";
  
  private int m_encryptionType = NONE;
  
  private String[] m_encryptionAlgorithm = {"none", "none", "DES/ECB", "DES-EDE3/ECB"};
  
  /**
   * Milliseconds per read, count of reads in a row without data, and initial buffer length that is
   * also the growth step.
   */
  private int m_socketTimeout  = 10000; 
  private int m_socketRetries  = 10; 
  private int m_comBufferSize  = 2048; 

public String getServerIP()
{
  return m_serverIP;
}

public void setServerIP(String string)
{
  m_serverIP = string;
}

public int getServerPort()
{
  return m_serverPort;
}

public void setServerPort(int i)
{
  m_serverPort = i;
}

public int getServerDelay()
{
  return m_serverDelay;
}

public void setServerDelay(int i)
{
  m_serverDelay = i;
}

public String getCompanyKey()
{
  return m_companyKey;
}

public void setCompanyKey(String string)
{
  m_companyKey = string;
}

/**
 * For triple DES a short key is expanded to the full 48 characters.
 */
public String getSecurityKey()
{
  // Expanded on every call rather than stored; under TDES a key shorter than 16 characters, which
  // setSecurityKey rejects but the initial value is, makes substring throw
  // StringIndexOutOfBoundsException.
  if ( (m_encryptionType == TDES) && (m_securityKey.length() < 48) )
  {
    return createTripleDESKey(m_securityKey);
  } else
  {
    return m_securityKey;
  }
}

public void setSecurityKey(String string) throws EPXException
{
  if (string == null)
  {
    throw new EPXException("Invalid security key");
  }
  if (string.length() < 16)
  {
    throw new EPXException("Invalid security key");
  }
  m_securityKey = string;
}

public String getPin()
{
  return m_pin;
}

public void setPin(String string)
{
  m_pin = string;
}

public int getEncryptionType()
{
  return m_encryptionType;
}

public void setEncryptionType(int i) throws EPXException
{
  switch (i)
  {
    case NONE : m_encryptionType = i;
                break;
    case XOR : m_encryptionType = i;
                break;
    case DES : m_encryptionType = i;
                break;
    case TDES : m_encryptionType = i;
                break;
    default :
      throw new EPXException("Invalid encryption type.");
  }
}

public String getEncryptionAlgorithm()
{
  return m_encryptionAlgorithm[m_encryptionType];
}

public int getSocketTimeout()
{
  return m_socketTimeout;
}

public void setSocketTimeout(int i)
{
  m_socketTimeout = i;
}

public int getSocketRetries()
{
  return m_socketRetries;
}

public void setSocketRetries(int i)
{
  m_socketRetries = i;
}

public int getComBufferSize()
{
  return m_comBufferSize;
}

public void setComBufferSize(int i)
{
  m_comBufferSize = i;
}

/**
 * Example with first 16 characters ABCDEFGHIJKLMNOP: reversed PONMLKJIHGFEDCBA, halves swapped
 * IJKLMNOPABCDEFGH, joined into 48 characters; anything past the sixteenth character is ignored.
 */
private String createTripleDESKey( String pShortKey )
{
  StringBuffer reverse = (new StringBuffer(pShortKey.substring(0,16))).reverse();
  String rotated = pShortKey.substring(8,16) + pShortKey.substring(0,8);
  String tripleKey = pShortKey.substring(0,16) + reverse.toString() + rotated;
  return( tripleKey );
}

}
