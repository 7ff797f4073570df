package unnamed;

/** Told by a ConnectionWorker when messages arrive or the link fails. */
public interface WorkerListener
{

    public abstract void onChanged();

    /**
     * Receives the failure that ends the link, as a ProtocolException.
     */
    public abstract void onError(ProtocolException error);
}
