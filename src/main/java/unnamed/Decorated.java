package unnamed;

/** Fills the icons that stand beside an item's name; index 0 is its status icon. */
public interface Decorated
{

    /**
     * Fills slots of the given array in place.
     */
    public abstract void fillDecorations(Dimensions icons[]);
}
