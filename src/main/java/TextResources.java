/*
 * Loads the game's string table from a resource, an int count followed by that many UTF strings,
 * and serves it by index. load must run before get, since strings stays null until then.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources
{
	public static TextResources instance = null;
	public static String[] strings = null;
	
	public TextResources()
	{
		instance = this;
	}
	
	public static int load(String path) throws Exception
	{
		InputStream is = null;
		DataInputStream dis = null;
		
		new TextResources();
		
		strings = null;

		is = instance.getClass().getResourceAsStream(path);
		dis = new DataInputStream(is);
		try
		{
			// A short or unreadable resource throws out of load after the stream is closed.
			strings = new String[dis.readInt()];
			for (int cnt = 0; cnt < strings.length; cnt++)
			{
				strings[cnt] = dis.readUTF();
			}
		}
		finally
		{
			// Closing the data stream closes the resource stream under it.
			dis.close();
		}
		
		return (strings == null ? 0 : strings.length);
	}
	
	public static String get(int index)
	{
		if (index < strings.length)
		{
			return strings[index];
		}
		else
		{
			// An index past the table gives a placeholder that shows the index instead of failing.
			return "No text: " + index;
		}
	}
	
    /**
     * Replaces only the first match, e.g. replace("a-b-c", "-", "+") gives "a+b-c"; without a
     * match the text is returned as is.
     */
    public static String replace(String text, String substring, String replacement) {  
       int index = text.indexOf(substring);  
       String result = "";
    
       if (index != -1) {                     //if occurrence present
          result = text.substring(0,index);          //pre-match
          result += replacement;                    //insert replace
          result += text.substring( index+substring.length() );
       } else {
        result = text;
       }
    
       return result;
    }
 
}
