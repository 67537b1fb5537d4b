/*
 * IOException subtype raised for malformed BER input and for lengths too large to encode.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.IOException;

class BERException extends IOException
{
	public BERException()
	{
		super();
	}

	public BERException(String msg)
	{
		super(msg);
	}

	public BERException(Throwable cause)
	{
		initCause(cause);
	}

	public BERException(String msg, Throwable cause)
	{
		super(msg);
		initCause(cause);
	}
}
