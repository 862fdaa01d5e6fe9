/*
 * Loads the 109 game strings from one resource holding two UTF strings: the texts run together,
 * and a second string whose chars give each text's length in order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Strings
{
    public static String[] texts = new String[109];
    private static final Strings instance = new Strings();
    public static void load(String name) throws IOException
    {
        InputStream stream;
        if((stream = instance.getClass().getResourceAsStream(name)) == null) throw new IOException(name + ": File not found");
        DataInputStream in = new DataInputStream(stream);
        String joined;
        String lengths;
        try { joined = in.readUTF(); lengths = in.readUTF(); } finally { in.close(); }
        int count;
        // Any other count throws before texts is touched.
        if((count = lengths.length()) != 109) throw new IOException("Wrong string count: " + count);
        int offset = 0;
        // Example: length chars 3 and 5 give texts[0] from joined[0..3) and texts[1] from
        // joined[3..8).
        for(int i = 0; i < 109; ++i)
        {
            int length = lengths.charAt(i);
            texts[i] = joined.substring(offset, offset + length);
            offset += length;
        }
    }
}
