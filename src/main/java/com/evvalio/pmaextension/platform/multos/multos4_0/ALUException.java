package com.evvalio.pmaextension.platform.multos.multos4_0;

/**
 * This class wraps exceptions occurring during Application Load Unit creation.
 */
public class ALUException  extends Exception
{
      // fields
    /**
     * Exception error code denotes unknown problem.
     */
    public static final int UNKNOWN_ERROR = 0;  //default
    /**
     * Exception error code denotes a public key verification error
     */
    public static final int PUBLIC_KEY_VERIFIICATION_ERROR = 1;
    /**
     * Exception error code denotes an enciphering problem
     */
    public static final int ENCIPHERING_ERROR = 2;
    /**
     * Exception error code denotes a digest creation error problem
     */
    public static final int DIGEST_CREATION_ERROR = 3;
    private Exception m_detailException;
    private int m_errorCode;


      // constructors
    /**
     * Full constructor
     * @param detailException a low-level exception that's the reason for this exception
     * @param message any relevant message
     * @param errorCode one of the ALUException error codes
     */
    public ALUException(Exception detailException, String message, int errorCode)
    {
        // delegate
        super(message);
        // The detail exception is kept in its own field and not passed to super, so getCause()
        // returns null; use getDetailException().
        m_detailException = detailException;
        // The code is stored as given; values outside the four constants are kept but described as
        // an unknown problem.
        m_errorCode = errorCode;
    } // end constructor
    
    
    /**
     * Constructor with two parameters.
     * @param detailException a low-level exception that's the reason for this exception
     * @param errorCode one of the ALUException error codes
     */
    public ALUException(Exception detailException, int errorCode)
    {
        // delegate
        this(detailException, "", errorCode);

    } // end constructor

    /**
     * Constructor with only two parameters.
     * @param detailException a low-level exception that's the reason for this exception
     * @param message any relevant message
     */
    public ALUException(Exception detailException, String message)
    {
        // delegate
        this(detailException, message, UNKNOWN_ERROR);

    } // end constructor

    /**
     * Constructor with one parameter
     * @param detailException a low-level exception that's the reason for this exception
     */
    public ALUException(Exception detailException)
    {
        // delegate
        this(detailException, "");
    } // end constructor

    
    /**
     * Constructor with a message only
     * @param message any relevant message
     */
    public ALUException (String message)
    {
        // delegate
        this(null, message);

    } // end constructor

    /**
     * Constructor with only error code
     * @param errorCode one of the ALUException error codes
     */
    public ALUException (int errorCode)
    {
        // delegate
        this(null, errorCode);

    } // end constructor


    /**
     * get the lower level exception.
     * @return The detailled exception if any.
     */
    public Exception getDetailException()
    {
        return m_detailException;
    }
    
    /**
     * Returns a string of the message of this exception.
     * @return A complete string describing this exception
     */
    @Override
    public String getMessage()
    {
        // Example: new ALUException(ENCIPHERING_ERROR) gives "Error: Enciphering Error: ", because
        // the code-only constructors pass an empty message. A detail exception is appended through
        // its toString(), so its class name appears too.
        String message = "Error: "+getMessageFor(getErrorCode());

        // Get this exception's message.
        if (super.getMessage() != null)
            message += ": " + super.getMessage();

        // Append the detail exception's message, if any.
        if (getDetailException() != null)
            message += ": " + getDetailException();

        return message;
    } // end getMessge

    /**
     * Get the errorCode of this Exception
     * @return the error code
     */
    public int getErrorCode()
    {
        return m_errorCode;
    }

    private String getMessageFor(int code)
    {
        String message;

        switch (code)
        {
        case UNKNOWN_ERROR:
            {
                message = "Unknown problem";
                break;
            }
        case PUBLIC_KEY_VERIFIICATION_ERROR:
            {
                message = "Key Verification Error";
                break;
            }
        case ENCIPHERING_ERROR:
            {
                message = "Enciphering Error";
                break;
            }
        case DIGEST_CREATION_ERROR:
            {
                message = "Digest Creation Error";
                break;
            }
        // Any unrecognised code gets the same text as UNKNOWN_ERROR.
        default:
            message = "Unknown problem";
        }
        return message;
    }




} // end class
