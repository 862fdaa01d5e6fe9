import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Strings
{
    public static java.lang.String[] texts = new java.lang.String[109];
    private static final Strings instance = new Strings();
    /**
     * The resource holds two UTF strings: all texts joined, then 109 chars, each giving one text's
     * length. Lengths 3 and 5 give [0,3) and [3,8). The stream closes even when a read fails.
     */
    public static void load(java.lang.String startKey) throws java.io.IOException
    {
        java.io.InputStream loadKey;
        if((loadKey = instance.getClass().getResourceAsStream(startKey)) == null) throw new java.io.IOException("" + startKey + ": File not found");
        java.io.DataInputStream backKey = new java.io.DataInputStream(loadKey);
        java.lang.String middleKey;
        java.lang.String endKey;
        try { middleKey = backKey.readUTF(); endKey = backKey.readUTF(); } finally { backKey.close(); }
        int paintKey;
        // Any other count throws before texts is touched.
        if((paintKey = endKey.length()) != 109) throw new java.io.IOException("Wrong string count: " + paintKey);
        paintKey = 0;
        for(int paintX = 0; paintX < 109; ++paintX)
        {
            int paintY = endKey.charAt(paintX) & '\uffff';
            texts[paintX] = middleKey.substring(paintKey, paintKey + paintY);
            paintKey += paintY;
        }
    }
}
