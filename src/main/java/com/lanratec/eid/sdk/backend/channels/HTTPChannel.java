package com.lanratec.eid.sdk.backend.channels;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Auxiliary class to perform HTTP operations.
 */
public class HTTPChannel
{
    public static byte[] get( URL url ) throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Copies the body in 4 KB chunks; the whole response is held in memory.
        byte[] bytes = new byte[4096];
        // The stream is closed at the end or on a failed read, which releases the connection.
        try ( InputStream inputStream = url.openConnection().getInputStream() )
        {
            int read;
            // read returns -1 at end of stream, and never 0 with a non-empty buffer, so the loop stops
            // only at the end.
            while ( ( read = inputStream.read( bytes ) ) > 0 )
                byteArrayOutputStream.write( bytes, 0, read );
        }
        return byteArrayOutputStream.toByteArray();
    }
}
