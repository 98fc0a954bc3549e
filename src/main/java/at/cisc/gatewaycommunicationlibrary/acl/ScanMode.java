package at.cisc.gatewaycommunicationlibrary.acl;

public enum ScanMode {
    /*
     * approximation is used for scanning the Gateways that are within a certain range when in a central controller.
     *
     * Default value: -65
     */
    APPROXIMATION(-65),
        /*
         * Selection is used to scan all Gateways in the near but not too far range mainly used for selection.
         *
         * Default value: -126
         */

    SELECTION(-126),
        /*
         * Used for conducting field tests and showing more information to the user
         *
         * Default value: -126
         */
    FIELD_TEST(-126);

    /**
     * SELECTION and FIELD_TEST share -126, so the threshold alone cannot tell them apart.
     */
    private int rssiThreshold;

    ScanMode(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }

    public int getRssiThreshold() {
        return rssiThreshold;
    }
}
