package com.daldaria.common.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Class to search text in PDF file using Java.
 *
 *<pre>
 * PdfTextLocator stripper = new PdfTextLocator("HDR Test", false);
 * String pdfPath = "D:\\upload\\test.pdf";
 *
 * PDDocument document = null;
 * try
 * {
 *     document = PDDocument.load( new File(pdfPath) );
 *     stripper.setSortByPosition( true );
 *     stripper.setStartPage( 0 );
 *     StringWriter sw = new StringWriter();
 *     // Don't get output
 *     stripper.writeText( document, sw );
 *
 *     // get the results
 *     List results = stripper.reqResult();
 *   }
 *</pre>
 *
 */
public class PdfTextLocator extends PDFTextStripper
{
    private String searchTerm;
    private boolean caseSensitive = true;
    private List results = new ArrayList();

    public PdfTextLocator( String term, boolean cSensitive) throws IOException
    {
        searchTerm = term;
        caseSensitive = cSensitive;
        if (!cSensitive)
            searchTerm = searchTerm.toLowerCase();
    }

    public List reqResult() {
    	return results;
    }

    private int matchIndex = 0;
    private int matchCount = 0;
    private List<TextPosition> currentMatch = new ArrayList<TextPosition>();
    /**
     * Collects the text positions of each occurrence of the search term.
     */
    protected void writeString( String string,
                                List<TextPosition> textPositions ) throws IOException
    {
        List<TextPosition> positions = new ArrayList<TextPosition>(textPositions);
        for (int i = 0; i < positions.size(); i++)
        {
        	TextPosition text = positions.get(i);
        	String s = text.getUnicode();
        	if (!caseSensitive) {
        		s = s.toLowerCase();
        	}
        	String t = new StringBuilder().append(searchTerm.charAt(matchIndex)).toString();
            if (!s.equals(t) && matchIndex > 0)
            {
            	// the partial match failed: search again from the character after its first one
            	positions.addAll(i, currentMatch.subList(1, currentMatch.size()));
            	matchIndex = 0;
            	currentMatch = new ArrayList<TextPosition>();
            	i--;
            	continue;
            }
            if (s.equals(t))
            {
            	matchIndex++;
            	currentMatch.add(text);
            	if (matchIndex>=searchTerm.length()) {
            		matchIndex = 0;
            		results.add(currentMatch);
            		currentMatch = new ArrayList<TextPosition>();
            	}
            }
            else {
            	matchIndex = 0;
            	currentMatch.clear();
            }
        }
    }
}
