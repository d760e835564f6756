/*
 * Checked exception for client failures, built from a message or cause.
 */
package com.callatia.util;

public class EPXException extends Exception
{

public EPXException( String pMessage )
{
  super( pMessage );
}

public EPXException( Exception pCause )
{
  super( pCause );
}

}
