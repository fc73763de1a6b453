package org.apache.pig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

    /**
     * A null object encodes to the empty string, and deserialize maps the empty string back to
     * null, so null round-trips.
     */
    public static String serialize(Serializable obj) throws IOException {
        if (obj == null) return "";
        try {
            ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream( serialObj );
            objStream.writeObject( obj );
            objStream.close();
            return encodeBytes( serialObj.toByteArray() );
        }
        catch( Exception e ) {
            throw new IOException("Serialization error: " + e.getMessage(), e);
        }
    }

    public static Object deserialize(String str) throws IOException {
        if (str == null || str.length() == 0) return null;
        try {
            ByteArrayInputStream serialObj = new ByteArrayInputStream( decodeBytes( str ) );
            ObjectInputStream objStream = new ObjectInputStream( serialObj );
            return objStream.readObject();
        }
        catch( Exception e ) {
            throw new IOException("Serialization error: " + e.getMessage(), e);
        }
    }

    /**
     * Encode bytes to a string.  This implementation is space-inefficient,
     * but alphanumeric: each byte becomes two letters from 'a' to 'p'.
     * @param bytes to be encoded
     * @return String of encoded bytes
     */
    public static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes its high nibble, then its low nibble, each added to 'a'. For
            // example, 0x3C gives "dm", and -1 (0xFF) gives "pp" because the mask drops the sign
            // bits.
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + ((int) 'a')));
            strBuf.append((char) (((bytes[i]) & 0xF) + ((int) 'a')));
        }

        return strBuf.toString();
    }

    /**
     * Decode a string to bytes.
     * @param str String to be decoded
     * @return decoded byte array
     */
    public static byte[] decodeBytes(String str) {
        // Input is expected to have even length and only the letters 'a' to 'p'. The output is
        // half the input length.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            // ('p' - 'a') << 4 = 240, which casts to byte -16. Adding 15 gives -1, restoring 0xFF.
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }


}
