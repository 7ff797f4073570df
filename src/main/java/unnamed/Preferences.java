/*
 * Keeps settings as strings in one lazily built Hashtable. The first call to values loads the
 * [prefs] defaults from /prefs.txt, then lays the saved record store "prefs" over them. The
 * getters read the table and the setters only change it in memory, so values persist only after
 * save writes the whole table to the store's single record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings by int key, kept in the record store "prefs"; the defaults come from the [prefs] section
 * of /prefs.txt.
 */
public final class Preferences
{

    /** Keys of the sign-on form. */
    public static final int USER = 200, SERVER = 202, KIND = 203, PROXY = 204, CHECK_ADDRESS = 205;

    public static boolean isEnabled(int key)
    {
        return getInt(key) != 0;
    }

    public static int getInt(int key)
    {
        try
        {
            // A missing key gives "" and a non-numeric value fails to parse; both return 0.
            return Integer.parseInt(getString(key).trim());
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    public static String getString(int key)
    {
        String value = (String)values().get(new Integer(key));
        return value == null ? "" : value;
    }

    public static void setInt(int key, int value)
    {
        setString(key, String.valueOf(value));
    }

    public static void setString(int key, String value)
    {
        // Changes memory only; call save to keep the value.
        values().put(new Integer(key), value);
    }

    public static synchronized void save()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            Hashtable table = values();
            // The layout is a count, then for each entry an int key and a UTF value, the order
            // values() reads back.
            dos.writeInt(table.size());
            for(Enumeration e = table.keys(); e.hasMoreElements();)
            {
                Integer key = (Integer)e.nextElement();
                dos.writeInt(key.intValue());
                dos.writeUTF((String)table.get(key));
            }
            // Any failure while writing is ignored, and the earlier record stays.
            keep("prefs", baos.toByteArray());
        }
        catch(Exception e) { }
    }

    private static synchronized Hashtable values()
    {
        // Built once; the method is synchronized so two first callers cannot both build the table.
        if(values != null)
            return values;
        values = new Hashtable();
        Vector sections = new Vector();
        ConfigSection.parseFile(ConfigSection.readResource("/prefs.txt"), sections);
        for(int i = 0; i < sections.size(); i++)
        {
            ConfigSection section = (ConfigSection)sections.elementAt(i);
            if(!"prefs".equals(section.header))
                continue;
            for(int k = 0; k < section.keys.length; k++)
                values.put(Integer.valueOf(section.keys[k]), section.values[k]);
        }
        // Saved values override the defaults. When the store does not exist the open throws and
        // the defaults stay; a read that fails partway keeps the entries read so far.
        try
        {
            DataInputStream dis = kept("prefs");
            for(int n = dis.readInt(); n > 0; n--)
                values.put(new Integer(dis.readInt()), dis.readUTF());
        }
        catch(Exception e) { }
        return values;
    }

    /** Keeps the data as the one record of the record store. */
    static void keep(String name, byte data[]) throws RecordStoreException
    {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // The first save adds record 1, and later saves overwrite it.
        if(rs.getNumRecords() == 0)
            rs.addRecord(data, 0, data.length);
        else
            rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Reads the one record of the record store. */
    static DataInputStream kept(String name) throws RecordStoreException
    {
        // false means a missing store throws instead of being created.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte data[] = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static Hashtable values;
}
