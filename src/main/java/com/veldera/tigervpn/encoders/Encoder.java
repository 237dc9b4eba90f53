/*
 * Declares an encode/decode contract over a byte range or a String; each method writes its output
 * to an OutputStream and returns an int.
 */
package com.veldera.tigervpn.encoders;

import java.io.IOException;
import java.io.OutputStream;

interface Encoder {
    public int encode(byte[] buffer, int offset, int length, OutputStream output)
            throws IOException;

    public int decode(byte[] buffer, int offset, int length, OutputStream output)
            throws IOException;

    public int decode(String s, OutputStream output)
            throws IOException;
}
