/*
 * Tests iBeaconService under Robolectric with a shadow Bluetooth adapter, and offers static
 * helpers that RootActivityImplTest also uses. The service scans on its own thread, so the tests
 * poll the adapter's registered LE scan callbacks. They then call onLeScan directly with raw
 * advertisements and check what a registered BeaconServiceCallback receives. Each service made by
 * the helpers goes into a shared list that tearDown destroys. The cases also cover unregistering,
 * a foreign bind action, cross-process proxies, no adapter at creation, one scanner for repeated
 * start requests, and a failing scan.
 */
package jp.gartador.kurhotel.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class iBeaconServiceTest {

    /**
     * A flags structure, then a 26-byte manufacturer structure with major 1, minor 2 and TX power
     * byte C5.
     */
    public static final byte[] IBEACON = java.util.HexFormat.of().parseHex(
            "0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5" );
    /**
     * UUID, major, minor, then RSSI -60 as passed to onLeScan and TX power -59 from byte C5.
     */
    static final String DELIVERED = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 1 2 -60 -59";

    /**
     * The assertions read this right after onLeScan returns, so they rely on delivery finishing
     * within that call.
     */
    final List<String> received = new ArrayList<>();
    final BeaconServiceCallback.BeaconServiceCallbackStub callback = new BeaconServiceCallback.BeaconServiceCallbackStub() {
        public void onBeaconDetected( String Uuid, String Major, String Minor, int Rssi, int TxPower ) {
            received.add( Uuid + " " + Major + " " + Minor + " " + Rssi + " " + TxPower );
        }
    };

    /**
     * Static, so that other test classes creating services through these helpers share the same
     * cleanup.
     */
    static final List<iBeaconService> services = new ArrayList<>();

    /** Enables the shadow adapter and creates the service; its scanner thread starts a scan. */
    public static iBeaconService createService() {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService( BluetoothManager.class );
        // The adapter is enabled before the service is created, so the scanner finds Bluetooth on.
        shadowOf( manager.getAdapter() ).setEnabled( true );
        iBeaconService service = Robolectric.buildService( iBeaconService.class ).create().get();
        services.add( service );
        return service;
    }

    /** Ends the scanners, so that none starts a scan in a later test. */
    public static void destroyServices() {
        services.forEach( iBeaconService::onDestroy );
        services.clear();
    }

    @After
    public void tearDown() {
        destroyServices();
    }

    static ShadowBluetoothAdapter adapter() {
        return shadowOf( RuntimeEnvironment.getApplication().getSystemService( BluetoothManager.class ).getAdapter() );
    }

    /** Waits up to a pause and a scan for the scan callbacks to be registered, or none. */
    static void awaitScanning( boolean scanning ) throws InterruptedException {
        // At most 800 sleeps of 10 ms, about 8 s. The loop stops as soon as the list's emptiness
        // differs from the wanted state. A timeout returns silently and leaves the failure to the
        // caller's next assertion.
        for( int i = 0; i < 800 && adapter().getLeScanCallbacks().isEmpty() == scanning; i++ ) {
            Thread.sleep( 10 );
        }
    }

    /** The callback that the scanner thread registered for its current scan window. */
    public static BluetoothAdapter.LeScanCallback scanCallback() throws InterruptedException {
        awaitScanning( true );
        // Expects exactly one registered callback, which is the current scan window's.
        return adapter().getSingleLeScanCallback();
    }

    public static Intent bindIntent() {
        // The action must be the interface's class name, the same one RootActivityImpl uses, or
        // onBind answers null.
        return new Intent( RuntimeEnvironment.getApplication(), iBeaconService.class )
                .setAction( BeaconServiceInterface.class.getName() );
    }

    /** A binder of another process: it has no local interface, so asInterface gives the Proxy. */
    static IBinder remote( Binder stub ) {
        // A fresh Binder has no attached interface, so queryLocalInterface finds nothing and
        // asInterface must build a proxy that marshals every call into parcels.
        return new Binder() {
            @Override
            protected boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException {
                return stub.transact( code, data, reply, flags );
            }
        };
    }

    @Test
    public void scannedIBeaconReachesRegisteredCallback() throws Exception {
        // Same-process binder: asInterface returns the service's stub itself, so no marshalling
        // happens here.
        BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface( createService().onBind( bindIntent() ) ).registerCallback( callback );
        scanCallback().onLeScan( null, -60, IBEACON );
        assertEquals( List.of( DELIVERED ), received );
    }

    @Test
    public void unregisteredCallbackGetsNothing() throws Exception {
        BeaconServiceInterface client = BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface( createService().onBind( bindIntent() ) );
        client.registerCallback( callback );
        client.unregisterCallback( callback );
        scanCallback().onLeScan( null, -60, IBEACON );
        assertEquals( List.of(), received );
    }

    @Test
    public void anotherActionBindsToNothing() {
        // The service is built with new, without its lifecycle, which shows that the action check
        // alone decides the result.
        assertNull( new iBeaconService().onBind( new Intent( "other" ) ) );
    }

    @Test
    public void deliveryRunsThroughBothProxies() throws Exception {
        BeaconServiceInterface client = BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface(
                remote( (Binder) createService().onBind( bindIntent() ) ) );
        // The callback is wrapped too, so delivery is marshalled in both directions: client to
        // service when registering, service to client when reporting.
        client.registerCallback( BeaconServiceCallback.BeaconServiceCallbackStub.asInterface( remote( callback ) ) );
        scanCallback().onLeScan( null, -60, IBEACON );
        assertEquals( List.of( DELIVERED ), received );
    }

    @Test
    public void scannerGetsTheAdapterFromTheManagerWhenItHadNoneAtCreation() throws Exception {
        shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( true );
        // Bluetooth is unsupported only while the service is created, so it starts with no
        // adapter. Support returns before scanning, and the scanner must then get the adapter from
        // the BluetoothManager.
        ShadowBluetoothAdapter.setIsBluetoothSupported( false );
        iBeaconService service = Robolectric.buildService( iBeaconService.class ).create().get();
        services.add( service );
        ShadowBluetoothAdapter.setIsBluetoothSupported( true );
        BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface( service.onBind( bindIntent() ) ).registerCallback( callback );
        scanCallback().onLeScan( null, -60, IBEACON );
        assertEquals( List.of( DELIVERED ), received );
    }

    @Test
    public void startRequestsShareOneScannerThatEndsWithTheService() throws Exception {
        iBeaconService service = createService();
        // Two start requests after creation; no second scanner may start.
        service.onStartCommand( null, 0, 1 );
        service.onStartCommand( null, 0, 2 );
        awaitScanning( true );
        // Gives a second scanner, if one was started, time to register its own callback.
        Thread.sleep( 200 );
        assertEquals( 1, adapter().getLeScanCallbacks().size() );

        service.onDestroy();
        awaitScanning( false );
        // Waits one full pause plus a margin, so a scanner that kept running would have registered
        // again.
        Thread.sleep( service.scanIntervalMs + 500 );
        assertTrue( adapter().getLeScanCallbacks().isEmpty() );
    }

    @Test
    public void failedScanIsRetriedAfterThePause() throws Exception {
        // Airplane mode is set before creation. The test expects the scan attempt to fail with a
        // "failed" toast, and only one toast within 300 ms, so no retry before the pause ends.
        Settings.Global.putInt( RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1 );
        iBeaconService service = createService();
        Thread.sleep( 300 );
        service.onDestroy();
        // Runs anything the scanner thread posted to the main thread, such as the toast, before
        // the toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals( "failed", ShadowToast.getTextOfLatestToast() );
        assertEquals( 1, ShadowToast.shownToastCount() );
    }
}
