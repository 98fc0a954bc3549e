package mp.tunnel;

/**
 * Possible lock states.
 */
public enum LockState {
    OPEN,
    LOCKED,
    OFFLINE,
    UNKNOWN;

    /**
     * @return whether the state is OPEN.
     */
    public boolean isOpen() {
        return this == OPEN;
    }

    /**
     * @return whether the state is OPEN or LOCKED.
     */
    public boolean isAccessible() {
        // LOCKED counts as accessible. Only OFFLINE and UNKNOWN do not.
        return this == OPEN || this == LOCKED;
    }
}
