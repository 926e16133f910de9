/*
 * Common id, flag, state, activation and elapsed fields shared by record types.
 */
package app.model;

public class RecordBase {
    public int entryId;
    public int flags;
    public int state;
    public boolean activated;
    public int elapsed;
}
