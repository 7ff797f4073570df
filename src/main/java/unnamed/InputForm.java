/*
 * A Form whose items are appended in call order and also kept in a Hashtable under an int id, so
 * getText, isSelected and addChoice find them by that id. The OK and cancel commands both go to
 * the one listener, which tells them apart by comparing with okCommand. show makes the form
 * current only when App has a display.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * A Form of text fields and choice groups, each known by an id, with an OK and a cancel command.
 * Titles and labels are text ids.
 */
public final class InputForm extends Form
{

    public InputForm(String title, String okLabel, String cancelLabel, CommandListener listener)
    {
        super(Strings.get(title));
        // Titles and labels pass through Strings.get, so callers give text ids.
        okCommand = new Command(Strings.get(okLabel), Command.OK, 1);
        cancelCommand = new Command(Strings.get(cancelLabel), Command.CANCEL, 2);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(listener);
    }

    public final void addTextField(int id, String label, String text, int maxSize, int constraints)
    {
        add(id, new TextField(Strings.get(label), text, maxSize, constraints));
    }

    public final void addChoiceGroup(int id, String label, int choiceType)
    {
        add(id, new ChoiceGroup(Strings.get(label), choiceType));
    }

    /** Appends a choice to the choice group id. */
    public final void addChoice(int id, String label, boolean selected)
    {
        // The id must be one added by addChoiceGroup: an unknown id gives null and then a
        // NullPointerException, and a text field's id fails the cast.
        ChoiceGroup group = (ChoiceGroup)items.get(new Integer(id));
        // append returns the new choice's index, which is then marked. In an exclusive group lcdui
        // ignores a false, so the choice given true stays selected.
        group.setSelectedIndex(group.append(Strings.get(label), null), selected);
    }

    public final String getText(int id)
    {
        // Works only for ids added with addTextField.
        return ((TextField)items.get(new Integer(id))).getString();
    }

    public final boolean isSelected(int id, int index)
    {
        return ((ChoiceGroup)items.get(new Integer(id))).isSelected(index);
    }

    public final void show()
    {
        Display display = App.display();
        if(display != null)
            display.setCurrent(this);
    }

    private void add(int id, Item item)
    {
        append(item);
        // A repeated id replaces the table entry, but the earlier item stays on the form.
        items.put(new Integer(id), item);
    }

    public final Command okCommand;
    public final Command cancelCommand;
    private final Hashtable items = new Hashtable();
}
