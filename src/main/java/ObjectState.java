/**
 * Plain mutable fields; enabled starts true, every other flag false, numbers zero.
 */
public final class ObjectState {
    public int positionX;

    public int positionY;

    public int width;

    public int height;

    public boolean enabled = true;

    public int velocityX;

    public int velocityY;

    public int frameIndex;

    public int delay;

    public boolean visible;

    public boolean looping;

    public boolean finished;
}
