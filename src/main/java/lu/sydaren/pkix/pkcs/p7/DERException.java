/*
 * IOException subtype for DER failures; the cause-only constructor leaves the message null.
 */
package lu.sydaren.pkix.pkcs.p7;

import java.io.IOException;

class DERException extends IOException
{
	public DERException()
	{
		super();
	}

	public DERException(String msg)
	{
		super(msg);
	}

	public DERException(Throwable cause)
	{
		initCause(cause);
	}

	public DERException(String msg, Throwable cause)
	{
		super(msg);
		initCause(cause);
	}
}
