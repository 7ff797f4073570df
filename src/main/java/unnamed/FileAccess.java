package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/** Writes a file through the phone's file API (JSR-75). */
public final class FileAccess
{

    /** True when the phone has the file API. */
    public static boolean isAvailable()
    {
        // The property is set only when the phone has the file API.
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static FileAccess getInstance()
    {
        return new FileAccess();
    }

    /** Opens the file at the URL, made empty or created. */
    public void open(String path) throws IOException
    {
        file = (FileConnection)Connector.open(path, Connector.READ_WRITE);
        // READ_WRITE allows both: an existing file is cut to 0 so no old bytes stay past the new
        // ones, a missing one is created.
        if(file.exists())
            file.truncate(0);
        else
            file.create();
    }

    public OutputStream openOutputStream() throws IOException
    {
        return file.openOutputStream();
    }

    public void close() throws IOException
    {
        file.close();
    }

    private FileConnection file;
}
