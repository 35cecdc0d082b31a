/*
 * Feeds hex-encoded advertisements to BeaconRecordBuilder.parse. The cases are a whole iBeacon
 * after a flags structure, unsigned major and minor, and inputs that must give the empty record. A
 * helper checks all four fields of that record.
 */
package beaconparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beacondata.BeaconRecord;
import java.util.HexFormat;
import org.junit.Test;

public class BeaconRecordBuilderTest {

    static final String FLAGS = "020106";
    /**
     * Length byte 1A is 26, so the structure holds the type and 25 data bytes. This head holds the
     * four prefix bytes and the 16 UUID bytes, and leaves five bytes (major, minor, TX power) to
     * each test.
     */
    static final String IBEACON_HEAD = "1AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E0";

    static BeaconRecord parse( String hex ) {
        return new BeaconRecordBuilder().parse( HexFormat.of().parseHex( hex ) );
    }

    static void assertEmpty( BeaconRecord record ) {
        assertNull( record.getUuid() );
        assertNull( record.getMajor() );
        assertNull( record.getMinor() );
        assertEquals( 0, record.getTxPower() );
    }

    @Test
    public void readsAnIBeaconAfterOtherStructuresAndBeforeZeroPadding() {
        // The trailing zero length byte ends the walk, so the padding is never read as a
        // structure.
        BeaconRecord record = parse( FLAGS + IBEACON_HEAD + "00010002C5" + "00000000" );
        assertEquals( "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", record.getUuid() );
        assertEquals( "1", record.getMajor() );
        assertEquals( "2", record.getMinor() );
        // C5 read as a signed Java byte is -59.
        assertEquals( -59, record.getTxPower() );
    }

    @Test
    public void majorAndMinorAreUnsigned() {
        // Bytes are masked with 0xFF before the shift, so FFFF gives 65535 and 8000 gives 32768,
        // not negative numbers.
        BeaconRecord record = parse( IBEACON_HEAD + "FFFF8000C5" );
        assertEquals( "65535", record.getMajor() );
        assertEquals( "32768", record.getMinor() );
    }

    @Test
    public void anythingButAWholeIBeaconGivesAnEmptyRecord() {
        // another maker's manufacturer data of the same length
        assertEmpty( parse( FLAGS + "1AFF06000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5" ) );
        // an iBeacon structure that runs past the end
        assertEmpty( parse( FLAGS + IBEACON_HEAD + "0001" ) );
        assertEmpty( new BeaconRecordBuilder().parse( new byte[0] ) );
        assertEmpty( new BeaconRecordBuilder().parse( null ) );
    }
}
