package bea.jolt.pool.asp;

import aspcomp.AspContext;
import aspcomp.Response;

import bea.jolt.pool.DataSet;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * This class is functionally equivalent to ASP processing for non-script
 * template data.  The supplied template is processed as plain text except
 * when a value within an <CODE>&lt;%= ... %&gt;</CODE> pair is encountered.
 * In that case, the string inside the brackets is interpreted as a variable
 * name and the value of that variable is substituted for the &lt;%= &amp; %&gt;
 * tags.  Typically this would be used to fill-in data within HTML tables.
 * The template may be loaded from a file with <CODE>load()</CODE> or read
 * and interpreted directly from a file with <CODE>evalFile()</CODE>.
 * <P>
 * Output is written to the current ASP response. Subclass AspTemplate
 * and override <CODE>log()</CODE> to tailor the error output.
 */
public class AspTemplate
{
    // variables for fast substitution scanning algorithm
    private static int TAG_LEN = 3;  // <%= tag is 3 characters long
    private static int TAG_END = 2;  // %> tag end is 2 characters long
    
    private char[] t_data = null;  // set by load() below


    /**
     * Write a string to the current ASP response.
     * @param g unused context object.
     * @param output the string to print
     */
    protected final void print(Object g, String output)
    {
        Response response;

        response = AspContext.getResponse();
        response.write (output);
    }


    /**
     * Evaluate the loaded template data, writing the standard output to the
     * <TT>print()</TT> method and error output to the <TT>log()</TT> method.
     * @param data <TT>DataSet</TT> array of data to substitute into
     *        the template
     * @return return-code: 0 if template successfully evaluated, -1 if error
     */
    public final int eval(DataSet[] data)
    {
        return (eval(null, data));
    }


    /**
     * Open the specified file and process the data contained therein.
     * The <TT>print()</TT> and <TT>log()</TT> methods
     * will be used as they are for <TT>eval()</TT>.
     * @param filename template pathname.
     * @param data <TT>DataSet</TT> array of data to substitute into
     *        the template.
     * @return return-code: 0 if template successfully evaluated, -1 if error
     */
    public final int evalFile ( String filename, DataSet[] data )
    {
        return evalFile(filename, null, data);
    }
    

    /**
     * Load a template from the specified data source - a file.
     * @param file_name template pathname
     * @return return-code: 0 if template successfully loaded, -1 if error
     */
    public final int load ( String file_name )
    {
        // Returns -1 for an empty or missing file or a read error, and 0 once read() returns.
        InputStreamReader stream;
        
        try
        {
            File load_file = new File( file_name );
            stream = new FileReader( load_file );
            
            if (load_file.length() == 0)
            {
                try { stream.close(); } catch ( IOException ioe ) {}
                return -1;  // nothing to read
            }

            t_data = new char[ (int) load_file.length() ];
            // Note that length() returns bytes. A file never holds more
            // chars than bytes, so the buffer is cut to the chars read.
        }
        catch ( FileNotFoundException e )
        {
            log ( e.toString() );
            return -1;
        }
        
        try
        {
            int count = 0, n;
            while ( count < t_data.length && (n = stream.read( t_data, count, t_data.length - count )) > 0 )
                count += n;
            t_data = Arrays.copyOf( t_data, count );
            stream.close();
            return 0;
        }
        catch ( IOException e )
        {
            log ( e.toString() );
            try { stream.close(); } catch ( IOException ioe ) {}
            return -1;
        }
    }
    
    /**
     * Dispose of template data.
     * Use to free memory if memory limitations exist.
     */
    public final void unload() // let load data be gc-ed
    {
        t_data = null;
    }

    /**
     * Parse template string, substitute data into place of <TT>&lt;%=name%&gt;</TT>
     * expressions, then write it with the <CODE>print()</CODE> method.  All data
     * that doesn't match a <TT>DataSet</TT> expression is simply copied from
     * template to destination.
     * @param g unused context object.
     * @param data data (<TT>DataSet</TT> format) to use in populating template
     * @return return-code: 0 if template successfully evaluated, -1 if error
     */
    protected int eval(Object g, DataSet data)
    {
        DataSet[] ds = { data };
        return (eval(g, ds));
    }

    /**
     * Evaluate the loaded template data, writing the standard output to the
     * <CODE>print()</CODE> method and error output to the <CODE>log()</CODE>
     * method.
     * @param g unused context object.
     * @param data <TT>DataSet</TT> array of data to substitute into
     *        the template
     * @return return-code: 0 if template successfully evaluated, -1 if error
     */
    protected int eval(Object g, DataSet[] data)
    {
        BufferedReader reader;
        // Stays -1 unless process() completes without an IOException.
        int rc = -1;  // assume error

        if (t_data == null)
            return -1;  // not loaded

        reader = null;

        try
        {
            reader = new BufferedReader(new CharArrayReader(t_data));
            if (reader != null)
            {
                process(reader, g, data);
                rc = 0;   // success
            }
        }
        catch (IOException ex1)
        {
            log (ex1.toString());
        }

        // The reader is closed on both the success and the error path.
        try { if (reader != null) reader.close(); } catch (IOException e) {}

        return (rc);
    }

    /**
     * Open a file and process the data contained
     * therein. The <CODE>print()</CODE> and <CODE>log()</CODE> methods will be
     * used as they are for <CODE>eval()</CODE>.
     * @param filename template pathname.
     * @param g unused context object.
     * @param datum <TT>DataSet</TT> data to substitute into
     *        the template.
     * @return return-code: 0 if the file was opened, -1 if error
     */
    protected int evalFile(String filename, Object g, DataSet datum)
    {
        DataSet[] data = { datum };
        return (evalFile(filename, g, data));
    }

    /**
     * Open a file and process the data contained
     * therein. The <CODE>print()</CODE> and <CODE>log()</CODE> methods will be
     * used as they are for <CODE>eval()</CODE>.
     * @param filename template pathname.
     * @param g unused context object.
     * @param data <TT>DataSet</TT> array of data to substitute into
     *        the template.
     * @return return-code: 0 if the file was opened, -1 if error
     */
    protected int evalFile(String filename, Object g, DataSet[] data)
    {
        // Returns 0 once the file opens, even if processing later fails; that failure is only
        // logged.
        BufferedReader reader;

        try
        {
            reader = new BufferedReader(new FileReader(filename));
        }
        catch (FileNotFoundException e)
        {
            log (e.toString());
            return -1;
        }

        try
        {
            process(reader, g, data);
        }
        catch (IOException e)
        {
            log ( filename + ": " + e );
        }

        try { reader.close(); } catch ( IOException e ) { };
        return 0;
    }
    
    /**
     * Method invoked for all standard errors notifications.
     * @param s message text to be written to the error stream
     */
    protected void log(String s)
    {
        System.err.println(s);
    }


    /**
     * Process a template stream, writing results to the <CODE>print()</CODE>
     * method. 'start' points to the first character of data not yet
     * written, and 'next' points to the next character to be scanned for a tag.
     * The 'data' DataSet object array is searched from the last element
     * down until a matching name is found. If no matching name is found
     * and the tag is valid, it is removed.
     * @param reader BufferedReader supplying the data to be
     *               processed
     * @param g      unused context object.
     * @param data   <TT>DataSet[]</TT> array of data to substitute into
     *        the template.
     */
    private final void process(BufferedReader reader, Object g,
                               DataSet[] data) throws IOException
    {
        String buf;              // input buffer
        int idx;                 // position of a "%>" tag end
        int start, next, peek;   // input scan pointers
        int index;               // parsed name index
        String name[] = new String[1];  // by-reference parameter (semantics)
        String value;            // result of parsed input
        
        while ( (buf = reader.readLine()) != null )
        {
            // With no data, lines are copied unchanged and no tag scanning is done.
            if (data == null)
            {
                // No processing - just copy the lines from the template stream, with the line
                // end that readLine() strips
                print(g, buf + "\n");
                continue;
            }
        
            // default input scanner positions
            start = next = peek = 0;
            
            while ( (peek = buf.indexOf ( "<%=", next )) >= 0 )
            {
                // The "%>" search starts at the tag itself. Since "<%=" holds no "%>", any match
                // is at least TAG_LEN past peek, so the substring below is never reversed.
                next = peek;

                // So, is this a correctly formatted tag? Let's see...
                if ( (idx = buf.indexOf ( "%>", next )) == -1 )
                {
                    // Tag is invalid; leave it intact and continue search
                    next = next + TAG_LEN;
                    // Text up to and including the unmatched "<%=" is emitted, and scanning
                    // resumes after it.
                    print(g, buf.substring(start, next));
                    start = next;
                    continue;
                }
                
                // Extract the tag and try to interpret it
                value = buf.substring( next + TAG_LEN, idx );
                next = idx + TAG_END;
                
                // For a valid name the tag is always dropped. If no DataSet has a value, nothing
                // replaces it.
                if ( (index = parseName( value, name )) >= 0 )
                {
                    // Print the text before the "<%=" tag
                    print(g, buf.substring(start, peek));

                    // See if any DataSet has a value for this name
                    for (int index2 = data.length; --index2 >= 0; )
                    {
                        DataSet datumTemp;
                    
                        if ((datumTemp = data[index2]) == null)
                            continue;
                        
                        // Every non-null entry that is not an AspResult must be an AspDataSet, or
                        // this cast throws ClassCastException.
                        if (datumTemp instanceof AspResult)
                            value = ((AspResult) datumTemp).
                                     getValueByIndex(name[0], index, null);
                        else
                            value = ((AspDataSet) datumTemp).
                                     getValueByIndex(name[0], index, null);
                                     
                        if (value != null)
                        {
                            // We found one - can stop searching
                            print(g, encodeHtml(value));
                            break;
                        }
                    }
                }
                else
                {
                    // Entire tag was invalid - leave it intact
                    print(g, buf.substring(start, next));
                }
                
                start = next;
            }     // end while()
            
            // Reached end of scan:
            // Emits the rest of the line after the last tag, then a newline, because readLine()
            // strips line ends.
            print(g, start == 0 ? buf : buf.substring(start));
            print(g, "\n");
        }         // end while()
    }
    
    // Encode a substituted value so that it is shown as text in the page.
    private static String encodeHtml (String text)
    {
        // The extra 16 chars give room for a few entities before the buffer grows.
        StringBuffer out = new StringBuffer (text.length() + 16);

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt (i);

            switch (c)
            {
                case '&':  out.append ("&amp;");  break;
                case '<':  out.append ("&lt;");   break;
                case '>':  out.append ("&gt;");   break;
                case '"':  out.append ("&quot;"); break;
                case '\'': out.append ("&#39;");  break;
                default:   out.append (c);
            }
        }

        return out.toString();
    }

    // ex: "name[3]" and "name [ 3 ]" are valid, "na me[3]" is not
    // Returns the index (0 if none is given) if it applies, else -1.
    private int parseName (String templateName, String[] outName)
    {
        String rawName;
        int lPos, rPos;
        int index;

        // Parse the name in the <%= ... %> block. Allow leading
        // and trailing whitespace but not whitespace inside the name.
        rawName = templateName.trim();
        lPos = rawName.indexOf ('[');
        
        if (lPos < 0)
        {
            outName[0] = rawName;
            return validateName (rawName) ? 0 : -1;
        }
        
        // The search starts at lPos + 2, so an empty bracket pair like "x[]" finds no ']' and is
        // rejected.
        rPos = rawName.indexOf (']', lPos + 2);
  
        // Rejects names starting with '[', a missing ']', and any text after ']'.
        if (lPos < 1 || rPos < 0 || rPos + 1 != rawName.length())
            return -1;
        
        try
        {
 
            // Negative indexes are rejected, so "x[-1]" returns -1 like any other invalid name.
            if ( (index = Integer.parseInt (rawName.substring (lPos + 1, rPos).trim())) < 0)
                return -1;
            
            outName[0] = rawName.substring (0, lPos).trim();
            // "x" and "x[0]" both return 0 and refer to the same value.
            return validateName (outName[0]) ? index : -1;
        }
        catch (NumberFormatException ex)
        { }
            
        return -1;    
    }
    
    /**
     * Name rule: non-empty, first char a letter or '_', the rest letters, digits or '_'.
     */
    private boolean validateName (String name)
    {
        char[] chars = name.toCharArray();
        int index = chars.length;
        
        // First char check
        if (index == 0 || (!Character.isLetter (chars[0]) && chars[0] != '_'))
            return false;
        
        // Scans from the last char down to index 1; index 0 was checked above.
        while (--index > 0)
        {
            if (!Character.isLetterOrDigit (chars[index]) && chars[index] != '_')
                return false;
        }
            
        return true;        
    }
}
