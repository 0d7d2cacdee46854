/*
 * Wraps an LCDUI TextBox that starts empty, limited to 255 characters, carrying OK and Back
 * commands whose presses reach the given listener. getText passes the typed string through
 * Strings.clean.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

public final class TextInput
{
  public TextBox textBox;
  public Command okCommand;
  public Command backCommand;

  public TextInput(AppContext listener, String title)
  {
    this.okCommand = new Command(Strings.okLabel, 4, 0);

    this.backCommand = new Command(Strings.backLabel, 2, 1);

    this.textBox = new TextBox(title, "", 255, 0);

    this.textBox.addCommand(this.okCommand);
    this.textBox.addCommand(this.backCommand);
    this.textBox.setCommandListener(listener);
  }

  public final String getText()
  {
    return Strings.clean(this.textBox.getString());
  }

  public final void clear() {
    // Deletes from 0 to the current size, which empties the box; an empty box is left alone.
    if (this.textBox.size() > 0)
      this.textBox.delete(0, this.textBox.size());
  }

  public final void setText(String text) {
    this.textBox.setString(text);
  }
}
