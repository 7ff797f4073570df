package unnamed;

/**
 * Texts of the user interface. The files name their texts by short ids; no string table ships, so
 * a text is its id.
 */
public final class Strings
{

    public static String get(String id)
    {
        // ProtocolException.report therefore shows ids such as "e125" as they are.
        return id;
    }
}
