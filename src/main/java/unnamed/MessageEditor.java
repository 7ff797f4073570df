/*
 * A TextBox titled with the contact's id that takes up to 1000 characters. Its commands come to
 * commandAction. Send passes the text to the account and then opens it, smiley builds an IconGrid
 * from /smiles.txt and /smiles.png, quote inserts MessageComposer's kept quote at the caret, and
 * cancel opens the account without sending. The grid's choice returns through menuSelected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Writes a message to a contact: send, a smiley from the grid, the quote kept, cancel. */
final class MessageEditor extends TextBox implements CommandListener, MenuListener
{

    MessageEditor(Account account)
    {
        super(account.getId(), "", 1000, TextField.ANY);
        this.account = account;
        addCommand(sendCommand);
        addCommand(smileyCommand);
        addCommand(quoteCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    void show()
    {
        App.display().setCurrent(this);
    }

    public void commandAction(Command c, Displayable d)
    {
        if(sendCommand == c)
        {
            try
            {
                // open follows send inside the try, so if send fails the error is reported and the
                // editor stays up with its text.
                account.send(getString());
                account.open();
            }
            catch(ProtocolException error)
            {
                ProtocolException.report(error);
            }
        }
        else if(smileyCommand == c)
        {
            Vector sections = new Vector();
            // The grid is rebuilt from the resources each time; only the first section's keys and
            // values are given to it.
            ConfigSection.parseFile(ConfigSection.readResource("/smiles.txt"), sections);
            ConfigSection smiles = (ConfigSection)sections.elementAt(0);
            grid = new IconGrid(SpriteSheet.create("/smiles.png"), smiles.keys, smiles.values);
            // Makes the grid's choice arrive in menuSelected.
            grid.listener = this;
            grid.show();
            // Back from the grid shows this editor again, with its text and caret.
            grid.background = new Widget() {
                public void restore()
                {
                    MessageEditor.this.show();
                }

                protected void paintList(Graphics g)
                {
                }
            };
        }
        else if(quoteCommand == c)
        {
            // When no quote is kept, the empty string inserts nothing.
            insert(MessageComposer.getQuote(), getCaretPosition());
        }
        else
        {
            // Any other command is cancel, which leaves the typed text unsent.
            account.open();
        }
    }

    /** The smiley chosen in the grid. */
    public void menuSelected(ListMenu menu, int id)
    {
        // Inserts the chosen value at the caret, then shows the editor again in place of the grid.
        insert(grid.getSelectedValue(), getCaretPosition());
        show();
    }

    private final Account account;
    private IconGrid grid;
    final Command sendCommand = new Command(Strings.get("s2"), Command.OK, 1);
    final Command smileyCommand = new Command(Strings.get("s3"), Command.SCREEN, 2);
    final Command quoteCommand = new Command(Strings.get("M"), Command.SCREEN, 3);
    private final Command cancelCommand = new Command(Strings.get("r"), Command.CANCEL, 4);
}
