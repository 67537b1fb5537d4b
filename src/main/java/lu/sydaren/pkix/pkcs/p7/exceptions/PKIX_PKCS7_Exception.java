package lu.sydaren.pkix.pkcs.p7.exceptions;

public class PKIX_PKCS7_Exception extends Exception
{
	private static final long	serialVersionUID				= 538107262904627182L;

	public static final int		LTEC_PKCS7_GENERAL_ERROR		= 0x030000;

    private static final String LTEC_PKCS7_GENERAL_ERROR_TEXT 		= "GENERAL_ERROR";


	
    public static final int LTEC_PKCS7_ARGUMENTS_BAD		      	= 0x030001;
    private static final String LTEC_PKCS7_ARGUMENTS_BAD_TEXT     	= "ARGUMENTS_BAD";
    
    
	/**
	 * Full error message consists of error code (int) and message (String),
	 * formatted as "LTEC:code:message".
	 */	
	public PKIX_PKCS7_Exception()
	{
		super();
	}	
	
	
    public PKIX_PKCS7_Exception(String messageString)
    {
        super(messageString);
    }	

    public PKIX_PKCS7_Exception(int errorCode, String messageString )
    {
        // The code is written in decimal, so 0x030001 appears as "LTEC:196609:".
        this("LTEC:" + errorCode + ":" + messageString);
    }	
	
    public PKIX_PKCS7_Exception(int errorCode, String messageString, Throwable cause)
    {
        super("LTEC:" + errorCode + ":" + messageString, cause);
    }	
    
    public PKIX_PKCS7_Exception(int errorCode, Throwable cause)
    {
        // The trailing colon is needed so that getCode finds a second ':' and still recovers the
        // code.
        super("LTEC:" + errorCode + ":", cause);
    }	
    
    
    
    
    
    
    public String getName()
    {
    	     
		int _code = getCode();
		
		// A message without a code gives 0, which matches no constant, so null is returned.
		if(_code > 0)
		{
	        switch(_code) 
	        {
	        	case LTEC_PKCS7_GENERAL_ERROR:
	        		return LTEC_PKCS7_GENERAL_ERROR_TEXT;  
	        	case LTEC_PKCS7_ARGUMENTS_BAD:
	        		return LTEC_PKCS7_ARGUMENTS_BAD_TEXT;    		
	        	default:
	        		return null;		
	        } 
		}
        else
        	return null;		
    }	
    
    
    /**
     * Extracts the numeric code between the first two ':' of the message;
     * returns 0 if the message holds no code.
     */
    public int getCode()
    {      	
    	
        if(getMessage() == null || getMessage().equals(""))
        {	
            return 0;
        }
        String message						= getMessage(); 
        
        int first = message.indexOf(":");
        int second = first < 0 ? -1 : message.indexOf(":", first + 1);
        if(second < 0)
        {
            return 0;
        }
        String code = message.substring(first + 1, second);
        // A plain message with two colons given to the one-argument constructor holds no code.
        try
        {
            return Integer.parseInt(code);
        }
        catch(NumberFormatException e)
        {
            return 0;
        }

    }	
}
