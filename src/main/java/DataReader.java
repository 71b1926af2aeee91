/*
 * Static helpers read big-endian integers and UTF-8 strings from streams and byte arrays, and also
 * load images, draw random numbers and format times. openArchive loads an offset table into the
 * shared data array and leaves a stream positioned at one entry. getEntrySize then reads entry
 * lengths from that same table.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class DataReader
{

    /**
     * The range is inclusive: randomInt(-5, 5) takes a non-negative value modulo 11, giving 0..10,
     * then adds -5.
     */
    static int randomInt(int i, int j)
    {
        return Math.abs(random.nextInt()) % (j - i + 1) + i;
    }

    /**
     * Returns null after printing the trace if the image cannot be read.
     */
    static Image loadImage(String s)
    {
        try
        {
            return Image.createImage(s);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        return null;
    }

    static byte readSignedByte(DataInputStream datainputstream)
        throws IOException
    {
        return datainputstream.readByte();
    }

    static int readUnsignedByte(DataInputStream datainputstream)
        throws IOException
    {
        return datainputstream.readByte() & 0xff;
    }

    static int readUnsignedShort2(DataInputStream datainputstream)
        throws IOException
    {
        return (datainputstream.readByte() & 0xff) << 8 | datainputstream.readByte() & 0xff;
    }

    /**
     * The high byte is not masked, so its sign carries into the result: bytes 0xFF 0x38 give -200.
     */
    static short readShort(DataInputStream datainputstream)
        throws IOException
    {
        return(short)(datainputstream.readByte() << 8 | datainputstream.readByte() & 0xff);
    }

    static int readInt(DataInputStream datainputstream)
        throws IOException
    {
        return (datainputstream.readByte() & 0xff) << 24 | (datainputstream.readByte() & 0xff) << 16 | (datainputstream.readByte() & 0xff) << 8 | datainputstream.readByte() & 0xff;
    }

    /**
     * Reads j bytes into the array starting at offset i. Returns -1 for a null array, a range past
     * the array's end or any read failure, leaving bytes already read in place; otherwise returns
     * j.
     */
    static int readBytes(DataInputStream datainputstream, byte abyte0[], int i, int j)
    {
        if(abyte0 == null)
            return -1;
        if(j + i > abyte0.length)
            return -1;
        int k = 0;
        do
        {
            if(k >= j)
                break;
            try
            {
                abyte0[k + i] = datainputstream.readByte();
                k++;
            }
            catch(Exception exception)
            {
                return -1;
            }
        } while(true);
        return k;
    }

    static byte[] copyBytes(byte abyte0[], int i, byte abyte1[])
    {
        System.arraycopy(abyte0, i, abyte1, 0, abyte1.length);
        return abyte1;
    }

    static short readShortAt(byte abyte0[], int i)
    {
        return(short)((abyte0[i] << 8) + (abyte0[i + 1] & 0xff));
    }

    static byte readByteAt(byte abyte0[], int i)
    {
        return abyte0[i];
    }

    /**
     * Folds j bytes in big-endian order: bytes 0x01 0x02 give 258.
     */
    static int readBigEndianAt(byte abyte0[], int i, int j)
    {
        int k = 0;
        for(int l = 0; l < j; l++)
        {
            k = k << 8 | abyte0[i + l] & 0xff;
        }

        return k;
    }

    static String readUtf8(byte abyte0[], int i, int j)
    {
        String s = "";
        try
        {
            s = new String(abyte0, i, j, "UTF-8");
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            unsupportedencodingexception.printStackTrace();
        }
        return s;
    }

    /**
     * The table holds cumulative end offsets of four bytes each, so an entry's size is its end
     * minus the previous end: ends 100 and 250 make entry 1 150 bytes long. openArchive must run
     * first to fill the table.
     */
    static int getEntrySize(int i)
    {
        int j = 0;
        if(i > 0)
            j = readBigEndianAt(data, i - 1 << 2, 4);
        return readBigEndianAt(data, i << 2, 4) - j;
    }

    /**
     * Reads an unsigned-short entry count and that many four-byte end offsets, then skips to the
     * end of entry i-1, which is where entry i starts.
     */
    static DataInputStream openArchive(String s, int i)
        throws IOException
    {
        DataInputStream s_ = new DataInputStream(s.getClass().getResourceAsStream(s));
        data = new byte[(entryCount = s_.readUnsignedShort()) << 2];
        s_.readFully(data, 0, entryCount << 2);
        int j = 0;
        if(i > 0)
            j = readBigEndianAt(data, i - 1 << 2, 4);
        s_.skip(j);
        return s_;
    }

    static short combineBytes(byte byte0, byte byte1)
    {
        return(short)(byte0 << 8 | byte1 & 0xff);
    }

    /**
     * Converts milliseconds to H:MM:SS with unpadded hours: 3725000 ms is 3725 s, giving 1:02:05.
     */
    public static String formatTime(int i)
    {
        i /= 1000;
        String s = (new StringBuffer()).append("").append(i / 3600).toString();
        s = (new StringBuffer()).append(s).append(":").toString();
        s = (new StringBuffer()).append(s).append(i % 3600 / 60 / 10).toString();
        s = (new StringBuffer()).append(s).append(i % 3600 / 60 % 10).toString();
        s = (new StringBuffer()).append(s).append(":").toString();
        s = (new StringBuffer()).append(s).append(i % 60 / 10).toString();
        s = (new StringBuffer()).append(s).append(i % 60 % 10).toString();
        return s;
    }

    private static Random random = new Random();
    static byte data[];
    private static int entryCount;

}
