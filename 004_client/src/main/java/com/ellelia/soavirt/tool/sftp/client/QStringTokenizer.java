package com.ellelia.soavirt.tool.sftp.client;

import java.util.NoSuchElementException;

/**
 * Utility to read a String and break it into tokens.
 */
public class QStringTokenizer {

    protected String string;
    protected String delimiters;
    protected int pos;
    protected String nextToken;

    /**
     * Construct a QStringTokenizer over the given String, using the default
     * delimiters " \t\n\r".
     */
    public QStringTokenizer(String aString) throws QuoteMismatchException {
        init(aString, " \t\n\r");
    }

    private void init(String aString, String someDelims) throws QuoteMismatchException {
        string = aString;
        delimiters = someDelims;
        pos = 0;
        nextToken = getNextToken();
    }

    private boolean atEnd() {
        return pos >= string.length();
    }

    private void eatNonWhite() throws QuoteMismatchException {
        while (!atEnd() && !isWhite()) {
            if( isQuote() ) {
                eatQuotedString();
                pos++; // skip the final quote
                continue;
            }
            pos++;
        }
    }

    private void eatWhite() {
        while (!atEnd() && isWhite()) {
            pos++;
        }
    }

    //Assume pos is left at first quote.  Will be left at last quote.
    private void eatQuotedString() throws QuoteMismatchException {
        char quote_char = string.charAt(pos);
        pos++;
        if( atEnd() ) {
            throw new QuoteMismatchException(string);
        }
        while( !isClosingQuote(quote_char) ) {
            pos++;
            if( atEnd() ) {
                throw new QuoteMismatchException(string);
            }
        }
    }

    private String getNextToken() throws QuoteMismatchException {
        eatWhite();
        if (atEnd()) {
            return null;
        } else {
            int begin = pos;
            eatNonWhite();
            String retval = string.substring(begin, pos);
            int last_char_index = retval.length()-1;
            if( ( (retval.charAt(0) == '"') && (retval.charAt(last_char_index) == '"') ) ||
                ( (retval.charAt(0) == '\'') && (retval.charAt(last_char_index) == '\'') ) ) {
                retval = retval.substring(1, last_char_index);
            }
            return retval;
        }
    }
    
    /**
     * Determines if there are more tokens available from this tokenizer's string.
     */
    public boolean hasMoreTokens() { return nextToken != null; }
    
    private boolean isClosingQuote(char quote_char) {
        return string.charAt(pos) == quote_char && pos > 0 && string.charAt(pos-1) != '\\';
    }

    private boolean isQuote() {
        return string.charAt(pos) == '"' || string.charAt(pos) == '\'';
    }
    private boolean isWhite() { return delimiters.indexOf(string.charAt(pos)) != -1; }
    
    /**
     * Gets the next token from this tokenizer's string.  This will remove quotes around
     * a token if they both start and end the token.
     * For example the string: "This \"is a\" test"
     * returns the following three tokens (separated by []):   [This] [is a] [test]
     */
    public String nextToken() throws QuoteMismatchException {
        if (nextToken == null) {
            throw new NoSuchElementException();
        }
        String ret = nextToken;
        nextToken = getNextToken();
        return ret;
    }
}
