package beacondata;

/**
 * One parsed advertisement: uuid, major and minor are null, and TX power 0, when it was no
 * iBeacon.
 */
public class BeaconRecord {

    private final String uuid;
    /**
     * Decimal text of an unsigned 16-bit value, 0 to 65535, as is minor.
     */
    private final String major;
    private final String minor;
    /**
     * The raw signed byte widened to int, -128 to 127; C5 in the tests gives -59.
     */
    private final int txPower;

    public BeaconRecord( String uuid, String major, String minor, int txPower ) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }
}
