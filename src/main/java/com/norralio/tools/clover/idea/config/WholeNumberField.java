/*
 * Provides a text field that accepts only decimal digits and exposes its content as an int. Its
 * document drops every non-digit character on insert and beeps. Reading and writing go through a
 * US-locale NumberFormat that parses whole numbers only. getValue falls back to 0, with a beep,
 * when the text will not parse.
 */
package com.norralio.tools.clover.idea.config;

import java.awt.Toolkit;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class WholeNumberField extends JTextField {

    private Toolkit toolkit;
    private NumberFormat format;

    public WholeNumberField( int value, int columns ) {
        super( columns );
        toolkit = Toolkit.getDefaultToolkit();
        format = NumberFormat.getNumberInstance( Locale.US );
        format.setParseIntegerOnly( true );
        // Without grouping, a value such as 12345 would be formatted as "12,345", and the document
        // would strip the comma with a beep.
        format.setGroupingUsed( false );
        setValue( value );
    }

    public int getValue() {
        // Empty text, or a number too large for an int, beeps and returns 0.
        int retVal = 0;
        try {
            Number value = format.parse( getText() );
            // Values that parse but exceed int range, such as "3000000000", are turned into a
            // parse failure so they never wrap in intValue.
            if ( value.longValue() > Integer.MAX_VALUE ) {
                throw new ParseException( getText(), 0 );
            }
            retVal = value.intValue();
        }
        catch ( ParseException e ) {
            toolkit.beep();
        }
        return retVal;
    }

    public void setValue( int value ) {
        setText( format.format( value ) );
    }

    /**
     * JTextField installs this document as its model, so every insert, including setText, passes
     * through the digit filter.
     */
    protected Document createDefaultModel() {
        return new WholeNumberDocument();
    }

    protected class WholeNumberDocument extends PlainDocument {
        public void insertString( int offs, String str, AttributeSet attrs )
                throws BadLocationException {

            char[] source = str.toCharArray();
            char[] result = new char[source.length];
            int j = 0;

            // j counts the characters kept; for example, pasting "1a2" inserts "12" at offs and
            // beeps once for the "a".
            for ( int i = 0; i < result.length; i++ ) {
                if ( Character.isDigit( source[i] ) ) {
                    result[j++] = source[i];
                }
                else {
                    toolkit.beep();
                }
            }
            super.insertString( offs, new String( result, 0, j ), attrs );
        }
    }
}
