/**
 * One sprite: its four OAM bytes, and what collectSprites decodes from them. attributesChanged
 * starts true, every other flag false, numbers zero.
 */
public final class ObjectState {
    public int y;

    public int x;

    public int tile;

    public int attributes;

    public boolean attributesChanged = true;

    public int paletteBase;

    public int screenX;

    public int tileRow;

    public int tileIndex;

    public boolean behindBackground;

    public boolean flipX;

    public boolean flipY;
}
