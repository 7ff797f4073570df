/*
 * Lets the user walk the phone's file systems in a list and pick a folder, whose URL goes to the
 * listener to start an export. Each selection rebuilds the list through browse, with path tracking
 * the URL shown, and the root lists the file system roots instead of a folder's contents. listener
 * must be set before OK or cancel is chosen.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** Picks a folder over the phone's file systems and hands its URL to the listener. */
public final class FileBrowser extends List implements CommandListener
{

    public FileBrowser(boolean foldersOnly)
    {
        super(Strings.get("F0"), List.IMPLICIT);
        this.foldersOnly = foldersOnly;
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /** Shows the roots of the file systems. */
    public void start()
    {
        browse(ROOT);
        App.display().setCurrent(this);
    }

    private void browse(String url)
    {
        deleteAll();
        path = url;
        setTitle(url);
        try
        {
            Enumeration names;
            // The root has no parent, so it gets no ".." entry.
            if(ROOT.equals(url))
            {
                names = FileSystemRegistry.listRoots();
            }
            else
            {
                append(UP, null);
                FileConnection dir = (FileConnection)Connector.open(url, Connector.READ);
                names = dir.list();
                dir.close();
            }
            while(names.hasMoreElements())
            {
                String name = (String)names.nextElement();
                // Folders are told apart by the trailing slash in their names.
                if(!foldersOnly || name.endsWith("/"))
                    append(name, null);
            }
        }
        catch(Exception e)
        {
            // A failure to list shows an error; the list was cleared beforehand and keeps only the
            // entries appended before the failure.
            ProtocolException.report(new ProtocolException(191, 1));
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        // OK does nothing at the root, which is not a folder.
        if(okCommand == c && !ROOT.equals(path))
        {
            listener.startExportThread(path);
        }
        else if(cancelCommand == c)
        {
            listener.restore();
        }
        else if(List.SELECT_COMMAND == c && getSelectedIndex() >= 0)
        {
            String name = getString(getSelectedIndex());
            if(UP.equals(name))
                browse(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1));
            else
                browse(path + name);
        }
    }

    public HistoryView listener;
    private final boolean foldersOnly;
    private String path;
    final Command okCommand = new Command(Strings.get("k2"), Command.OK, 1);
    private final Command cancelCommand = new Command(Strings.get("r"), Command.CANCEL, 2);
    private static final String ROOT = "file:///";
    private static final String UP = "..";
}
