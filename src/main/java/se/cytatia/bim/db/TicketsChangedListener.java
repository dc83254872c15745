package se.cytatia.bim.db;

/**
 * Told when the stored tickets have changed.
 */
public interface TicketsChangedListener {
    void onTicketsChanged();
}
