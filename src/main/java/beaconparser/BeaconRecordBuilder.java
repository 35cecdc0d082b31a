package beaconparser;

import beacondata.BeaconRecord;

/**
 * Finds the iBeacon in a Bluetooth LE advertisement.
 */
public class BeaconRecordBuilder {

    // Manufacturer-specific data: Apple's company id (little-endian), iBeacon type, 21 bytes.
    private static final int TYPE_MANUFACTURER = 0xFF;
    private static final byte[] IBEACON_PREFIX = { 0x4C, 0x00, 0x02, 0x15 };
    /**
     * 4 prefix bytes, then 16 UUID, 2 major, 2 minor and 1 TX power make 25; with the type byte
     * the AD length is 26 (0x1A).
     */
    private static final int IBEACON_DATA_LENGTH = IBEACON_PREFIX.length + 21;

    /**
     * Walks the AD structures (length, type, length-1 bytes of data) until a zero length or the
     * end. Never throws: anything that is no whole iBeacon gives an empty record.
     */
    public BeaconRecord parse( byte[] scanRecord ) {
        int pos = 0;
        while( scanRecord != null && pos < scanRecord.length ) {
            int length = scanRecord[pos] & 0xFF;
            // A structure spans 1 + length bytes; one running past the end stops the walk instead
            // of being read.
            if( length == 0 || pos + 1 + length > scanRecord.length ) {
                break;
            }
            int data = pos + 2;
            // length - 1 is the data after the type byte. Checking it first keeps startsWithPrefix
            // and build inside the array.
            if( ( scanRecord[pos + 1] & 0xFF ) == TYPE_MANUFACTURER && length - 1 >= IBEACON_DATA_LENGTH
                    && startsWithPrefix( scanRecord, data ) ) {
                // The first matching structure wins; any later ones are not looked at.
                return build( scanRecord, data + IBEACON_PREFIX.length );
            }
            pos += 1 + length;
        }
        return new BeaconRecord( null, null, null, 0 );
    }

    private boolean startsWithPrefix( byte[] bytes, int offset ) {
        for( int i = 0; i < IBEACON_PREFIX.length; i++ ) {
            if( bytes[offset + i] != IBEACON_PREFIX[i] ) {
                return false;
            }
        }
        return true;
    }

    private BeaconRecord build( byte[] bytes, int offset ) {
        StringBuilder uuid = new StringBuilder();
        for( int i = 0; i < 16; i++ ) {
            // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 hex digit layout.
            if( i == 4 || i == 6 || i == 8 || i == 10 ) {
                uuid.append( '-' );
            }
            uuid.append( String.format( "%02X", bytes[offset + i] & 0xFF ) );
        }
        // Big-endian and masked, so FF FF reads 65535, not -1.
        int major = ( ( bytes[offset + 16] & 0xFF ) << 8 ) | ( bytes[offset + 17] & 0xFF );
        int minor = ( ( bytes[offset + 18] & 0xFF ) << 8 ) | ( bytes[offset + 19] & 0xFF );
        return new BeaconRecord( uuid.toString(), String.valueOf( major ), String.valueOf( minor ), bytes[offset + 20] );
    }
}
