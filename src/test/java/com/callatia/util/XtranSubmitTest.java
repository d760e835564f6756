package com.callatia.util;

import static org.junit.Assert.assertThrows;

import com.callatia.busobj.Request;

import java.net.ServerSocket;

import org.junit.Test;

public class XtranSubmitTest
{

@Test
public void refusedConnectionThrows() throws Exception
{
  XtranProperties p = new XtranProperties();
  p.setServerIP( "127.0.0.1" );
  try( ServerSocket free = new ServerSocket( 0 ) )
  {
    p.setServerPort( free.getLocalPort() );
  }
  assertThrows( EPXException.class, () -> new Xtran().submit( new Request(), p ) );
}

}
