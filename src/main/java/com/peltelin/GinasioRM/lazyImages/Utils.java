package com.peltelin.GinasioRM.lazyImages;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /**
     * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy and reaches
     * the caller as a RuntimeException. Neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        try {
            final int bufferSize = 1024;
            for(;;)
            {
                byte[] bytes = new byte[bufferSize];
                int count = is.read(bytes, 0, bufferSize);
                if(count==-1)
                    return;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }
}
