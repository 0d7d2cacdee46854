/*
 * Message subclass built with type 2 that fills tagTable with a SUB row and a TXT row of labels.
 */
package unnamed;

public final class SubtitleTypeTable extends Message
{
  private static final String[] subLabels = { "SUB", "标题:", "" };

  private static final String[] txtLabels = { "TXT", "正文:", "" };

  public SubtitleTypeTable()
  {
    // Type 2 is a text code (see Message.detectType).
    super(2);

    // Calling onOpen here means tagTable is already filled once construction finishes.
    onOpen();
  }

  public final void onOpen()
  {
    this.tagTable = new String[2][2];

    this.tagTable[0] = subLabels;

    this.tagTable[1] = txtLabels;
  }

  public final void onLoaded()
  {
  }
}
