/*
 * A text-box entry that HudRenderer lays out and draws: plain frame 0 of a sprite, followed by a
 * text.
 */
public final class TextItem
{
  public short sprite;
  public String text;
}
