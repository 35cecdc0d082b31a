/*
 * Runs RootActivityImpl under Robolectric with its bind wired to a real iBeaconService built by
 * the iBeaconServiceTest helpers. The tests then call that service's scan callback directly and
 * check the notice intent that the activity starts. A second test checks that the launch UUID
 * reaches the text view. The services are destroyed after each test, so their scanner threads
 * stop.
 */
package jp.gartador.kurhotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;
import jp.gartador.kurhotel.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.kurhotel.beacon.service.iBeaconService;
import jp.gartador.kurhotel.beacon.service.iBeaconServiceTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RootActivityImplTest {

    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    Application application = RuntimeEnvironment.getApplication();

    /** Does the host's part of bindService: the main screen's bind reaches a real service. */
    @Before
    public void setUp() {
        iBeaconService service = iBeaconServiceTest.createService();
        Intent bind = iBeaconServiceTest.bindIntent();
        // Maps the activity's bind intent to the binder that the service's own onBind returns, so
        // onServiceConnected receives the real service interface.
        shadowOf( application ).setComponentNameAndServiceForBindServiceForIntent( bind,
                new ComponentName( application, iBeaconService.class ), service.onBind( bind ) );
    }

    @After
    public void tearDown() {
        iBeaconServiceTest.destroyServices();
    }

    @Test
    public void startedMainScreenTurnsIBeaconsIntoNotices() throws Exception {
        RootActivityImpl activity = Robolectric.buildActivity( RootActivityImpl.class ).setup().get();
        // Runs the queued onServiceConnected, so the callback is registered before any scan result
        // is delivered.
        ShadowLooper.idleMainLooper();
        // Confirms the startService call made in onCreate.
        assertEquals( iBeaconService.class.getName(), shadowOf( application ).getNextStartedService().getComponent().getClassName() );

        // A flags-only record holds no iBeacon, so the callback gets a null UUID and starts
        // nothing.
        iBeaconServiceTest.scanCallback().onLeScan( null, -60, new byte[] { 2, 1, 6 } );
        assertNull( shadowOf( activity ).getNextStartedActivity() );

        iBeaconServiceTest.scanCallback().onLeScan( null, -60, iBeaconServiceTest.IBEACON );
        Intent notice = shadowOf( activity ).getNextStartedActivity();
        assertEquals( iBeaconAlertDialogActivity.class.getName(), notice.getComponent().getClassName() );
        assertEquals( "notification", notice.getType() );
        // The message comes from R.string.beacon_message filled with UUID, major and minor, so
        // this pins that resource's text.
        assertEquals( "Beacon " + UUID + " nearby (major 1, minor 2)", notice.getStringExtra( "message" ) );
        assertEquals( UUID, notice.getStringExtra( "UUID" ) );
        // assertEquals on getFlags requires exactly this one flag, not merely that it is set.
        assertEquals( Intent.FLAG_ACTIVITY_NEW_TASK, notice.getFlags() );
    }

    @Test
    public void mainScreenShowsTheUuidItWasOpenedWith() {
        Intent open = new Intent( application, RootActivityImpl.class ).putExtra( "UUID", UUID );
        RootActivityImpl activity = Robolectric.buildActivity( RootActivityImpl.class, open ).setup().get();
        assertEquals( UUID, ((TextView) activity.findViewById( R.id.uuid )).getText().toString() );
    }
}
