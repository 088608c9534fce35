import java.io.DataInputStream;
import java.io.InputStream;

public final class StringTable
{
    public int count;
    public int maxIndex;
    public String[] strings;
    public int[] indexes;
    
    public static String[] wrapBuffer = new String[200];
    
    public StringTable(final String resourceName) {
        try {
            this.load(this.getClass().getResourceAsStream(resourceName));
            System.gc();
        }
        catch (Exception ex) {
            System.out.println("not strings load: " + ex);
        }
    }
    
    private void load(final InputStream stream) throws Exception {
        final DataInputStream in = new DataInputStream(stream);
        try {
            this.count = in.readShort();
            this.maxIndex = in.readShort();
            indexes = new int[maxIndex + 1];
            strings = new String[count];
            for (int i = 0; i < this.count; ++i) {
                final short key = in.readShort();
                this.strings[i] = in.readUTF();
                indexes[key] = i;
            }
        }
        finally {
            if (stream != null) {
                in.close();
            }
        }
    }
    
    public final String getString(final int id) {
        return this.strings[indexes[id]];
    }
    
    public static String[] wrap(final String text, final BitmapFont font, final int maxWidth) {
        int lineCount = 0;
        String word = "";
        String line = "";
        char ch = '\u0000';
        int pos;
        for (pos = 0; pos < text.length(); ++pos) {
            ch = text.charAt(pos);
            if(ch != '\n')word = word + ch;
            if(ch == ' ' || ch == '\n') {
                if(font.textWidth(word)+font.textWidth(line)>maxWidth) {
                    wrapBuffer[lineCount++] = line;line="";
                }
                line += word;word="";
            }
            if(ch == '\n'){wrapBuffer[lineCount++] = line;line="";}
        }
        if(font.textWidth(word)+font.textWidth(line)>maxWidth){wrapBuffer[lineCount++] = line;line=word;}
        else line=line+word;
        wrapBuffer[lineCount++] = line;
        String[] result=new String[lineCount];
        for(int i=0; i<lineCount; i++) {
            result[i] = wrapBuffer[i];
            wrapBuffer[i] = null;
        }
        System.gc();
        return result;
    }
    
    /** Replaces each %d or %s with the next parameter; other escapes drop the '%'. */
    public static String format(final String text, final Object[] params) {
        String result = "";
        final int length = text.length();
        int start = 0;
        char spec = '\u0000';
        int pos = 0;
        int paramIndex = 0;
        while(pos < length) {
            if(text.charAt(pos)=='%') {
                result += text.substring(start, ++pos-1);
                spec=pos < length ? text.charAt(pos) : '\u0000';
                if(spec=='d' || spec=='s') {
                    start=pos+1;
                    try{result += params[paramIndex].toString();paramIndex++;}
                    catch (Exception ex) {result+="ERROR_PARAM_"+paramIndex;}
                    pos++;
                }
                else {start=pos++;}
            }
            else pos++;
        }
        result += text.substring(start);
        return result;
    }
}
