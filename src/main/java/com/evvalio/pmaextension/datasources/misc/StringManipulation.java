/*
 * Provides string operations as data functions: each inner class takes its inputs from public i_
 * fields, writes its result to an o_ field in execute, and logs entry and exit at trace level.
 * Invalid inputs are logged as errors and reported by throwing DataCollectionException, except in
 * ConcatenateStrings, which treats a missing string as empty. Two execute methods write defaults
 * back into their input fields: empty strings for nulls, or the string length for a zero end
 * offset. A second call therefore sees the changed inputs.
 */
package com.evvalio.pmaextension.datasources.misc;

import com.evvalio.pma.datasource.BasicDataSource;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datasource.DataSourceConfigurationException;

import org.apache.log4j.Logger;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Miscellaneous String manipulations
 *
 */
public class StringManipulation extends BasicDataSource
{

    private static Logger logger = Logger.getLogger(StringManipulation.class.getName());


    /**
     * @throws DataSourceConfigurationException
     *
     */
    public StringManipulation (String dsName) throws DataSourceConfigurationException
    {
        super(dsName);
    }

    /**
     * This DF will concatenate a base string to up to another 7 strings.
     * Any Strings except the base can be empty
     */
    public class ConcatenateStrings implements IDataFunction
    {
        public static final String version = "1.0.0";
        public static final String description = "Concatenates Strings";

        /**
         * Base string to have others appended to it
         */
        public String i_baseString;

        /**
         * Strings to append to the base string
         */
        public String i_newString1;
        public String i_newString2;
        public String i_newString3;
        public String i_newString4;
        public String i_newString5;
        public String i_newString6;
        public String i_newString7;

        /**
         * output value
         */
        public String o_concatenatedString;

        /**
         * Nulls are replaced by empty strings in the fields themselves before the eight values are
         * joined in order, e.g. base "AB", first string "C", third "D" and the others null gives
         * "ABCD".
         */
        public void execute(UnitOfWork uow) throws DataCollectionException
        {
            logger.trace("Enter ConcatenateStrings");

            // A null base is tolerated with a warning and treated as empty, so the result is just
            // the appended strings.
            if (i_baseString == null)
            {
                logger.warn("No base string");
                i_baseString="";
            }

            // make sure the new strings are at least empty
            if (i_newString1 == null)
            {
                i_newString1="";
            }
            if (i_newString2 == null)
            {
                i_newString2="";
            }
            if (i_newString3 == null)
            {
                i_newString3="";
            }
            if (i_newString4 == null)
            {
                i_newString4="";
            }
            if (i_newString5 == null)
            {
                i_newString5="";
            }
            if (i_newString6 == null)
            {
                i_newString6="";
            }
            if (i_newString7 == null)
            {
                i_newString7="";
            }

            // concatenate
            o_concatenatedString = i_baseString.concat(i_newString1).concat(i_newString2).concat(i_newString3).concat(i_newString4).concat(i_newString5).concat(i_newString6).concat(i_newString7);
            logger.trace("Exit ConcatenateStrings");

        }
    }

    /**
     * Returns the characters from i_startOffset up to but not including i_endOffset, after
     * checking the offsets against each other and against the base length.
     */
    public class GetSubString implements IDataFunction
    {
        public static final String version = "1.0.0";
        public static final String description = "Get SubString";

        // inputs
        /**
         * input base String
         */
        public String   i_baseString;

        public int i_startOffset;
        public int i_endOffset;

        // outputs
        /**
         * output subString
         */
        public String   o_subString;

        /**
         * Takes a string of a given length and returns a sub string of a given length from a start offset value offset
         */
        public void execute(UnitOfWork uow) throws DataCollectionException
        {
            logger.trace("Enter GetSubString");

            if (i_baseString == null)
            {
                String msg = ("No base string!");
                logger.error(msg);
                throw (new DataCollectionException(msg));
            }

            // Because an unset int field is 0, an end offset of 0 stands for the end of the
            // string. As a result an empty prefix cannot be asked for, e.g. start 0 and end 0 on
            // "HELLO" return "HELLO". The adjusted value is stored back in the field.
            if (i_endOffset == 0){
            	// hack to make it work if endOffset not set - if it is zero then will define as the end of the string
            	String msg = ("end offset - not set to end of object");
            	logger.trace(msg);
            	i_endOffset = i_baseString.length();
            }
            
            // The checks run in this order, so a start past the length is reported before any
            // clash with the end offset. Negative offsets are not checked and reach substring,
            // which throws StringIndexOutOfBoundsException instead.
            if (i_startOffset > i_baseString.length())
            {
                String msg = ("Start offset Greater than base string length!");
                logger.error(msg);
                throw (new DataCollectionException(msg));
            }

            if (i_startOffset > i_endOffset)
            {
                String msg = ("Start offset Greater than end Offset!");
                logger.error(msg);
                throw (new DataCollectionException(msg));
            }

            if (i_endOffset > i_baseString.length())
            {
                String msg = ("End offset Greater than base string length!");
                logger.error(msg);
                throw (new DataCollectionException(msg));
            }

            // Example: "HELLO" with start 1 and end 3 gives "EL", and equal offsets give an empty
            // string.
            o_subString = i_baseString.substring(i_startOffset,i_endOffset);
            logger.trace("Exit GetSubString");
        }
    }

    public class GetASCII implements IDataFunction
    {
        public static final String version = "1.0.0";
        public static final String description = "Get ASCII";

        // inputs
        /**
         * input base String
         */
        public String   i_baseString;

        // outputs
        /**
         * output in ASCII
         */
        public byte[]   o_ascii;

        /**
         * Returns the bytes of the base string in the platform default charset
         */
        public void execute(UnitOfWork uow) throws DataCollectionException
        {
            logger.trace("Enter GetASCII");

            if (i_baseString == null)
            {
                String msg = ("No base string!");
                logger.error(msg);
                throw (new DataCollectionException(msg));
            }

            // An empty base yields an empty array; with an ASCII-compatible default charset, "AB"
            // gives the bytes 0x41 and 0x42.
            o_ascii = i_baseString.getBytes();

            logger.trace("Exit GetASCII");
        }
    }

    /**
     * Insert literal string into a base string
     */
    public class InsertSubString implements IDataFunction
    {
        public static final String version = "1.0.0";
        public static final String description = "Get SubString";

        // inputs
        /**
         * input base String
         */
        public String   i_baseString;

        public String   i_inString;

        public int i_startOffset;
        public int i_endOffset;

        // outputs
        /**
         * output subString
         */
        public String   o_outString;

        /**
         * Insert a string into base string
         */
        public void execute(UnitOfWork uow) throws DataCollectionException
        {
            logger.trace("Enter InsertSubString");

            if (i_baseString == null)
            {
                String msg = ("No base string!");
                logger.error(msg);
                throw (new DataCollectionException(msg));
            }

            if (i_startOffset > i_baseString.length())
            {
                String msg = ("Start offset Greater than base string length!");
                logger.error(msg);
                throw (new DataCollectionException(msg));
            }

            // Unlike GetSubString, an end offset of 0 is not treated as the end of the string, so
            // any start above 0 with an unset end is rejected here.
            if (i_startOffset > i_endOffset)
            {
                String msg = ("Start offset Greater than end Offset!");
                logger.error(msg);
                throw (new DataCollectionException(msg));
            }

            if (i_endOffset > i_baseString.length())
            {
                String msg = ("End offset Greater than base string length!");
                logger.error(msg);
                throw (new DataCollectionException(msg));
            }


            // The characters from i_startOffset up to i_endOffset are replaced by i_inString, so
            // equal offsets make a pure insertion, e.g. "ABCDEF" with "xy", start 2 and end 4
            // gives "AB" + "xy" + "EF" = "ABxyEF".
            StringBuffer sb = new StringBuffer(i_baseString.substring(0,i_startOffset));

            sb.append(i_inString);

            sb.append(i_baseString.substring(i_endOffset));

            o_outString = sb.toString();
            logger.trace("Exit InsertSubString");

        }
    }


}
