/*
 * Runs a background thread that repeatedly scans for Bluetooth LE advertisements, parses each scan
 * record into a beacon record, and forwards uuid, major, minor, RSSI and transmit power to every
 * registered BeaconServiceCallback. Clients bind with an action equal to BeaconServiceInterface's
 * class name and register through the stub, which keeps callbacks in a RemoteCallbackList. The
 * scanner thread starts in onCreate and again from onStartCommand if it has stopped; onDestroy
 * only clears its running flag.
 */
package jp.gartador.kurhotel.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;

import beacondata.BeaconRecord;
import beaconparser.BeaconRecordBuilder;

public class iBeaconService extends Service {

    /**
     * Each cycle scans for 2000 ms and then pauses 5000 ms, about 7 s in all; with no adapter or
     * Bluetooth off it just waits 5000 ms and tries again.
     */
    public class BeaconScanner implements Runnable {
        private BluetoothAdapter adapter = null;
        private ArrayList devices;
        /**
         * volatile so the write from onDestroy on the main thread is seen by the scanning thread.
         */
        private volatile boolean scanning = true;

        private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                BeaconRecord record = new BeaconRecordBuilder().parse(scanRecord);
                notifyCallbacks( record.getUuid(), record.getMajor(), record.getMinor(), rssi, record.getTxPower() );
            }
        };

        private BeaconScanner(BluetoothAdapter adapter )
        {
            this.adapter = adapter;
            devices = new ArrayList();
        }

        public void run() {
            // Runs until onDestroy sets scanning false; the loop then ends after its current cycle.
            while( scanning ) {
                if( scanning ) {
                    try {
                        if( adapter == null ) adapter = bluetoothManager.getAdapter();
                        if( adapter != null && adapter.isEnabled()  ) {
                            // startLeScan returns false when the scan cannot begin; the toast is
                            // then posted to the main looper, since a toast needs a thread with a
                            // Looper.
                            boolean scanStarted = adapter.startLeScan( scanCallback );
                            if( scanStarted ) {
                                Thread.sleep( scanDurationMs );
                                adapter.stopLeScan( scanCallback );
                                Thread.sleep( scanIntervalMs );
                            } else {
                                new Handler( Looper.getMainLooper() ).post(
                                        new Runnable(){
                                            @Override
                                            public void run() {
                                                Toast.makeText( iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                Thread.sleep( scanIntervalMs );
                            }
                        } else {
                            Thread.sleep( scanIntervalMs );
                        }
                    } catch ( InterruptedException e ) {}
                }
            }
        }
    }

    private String tag = "iBeaconService";

    BluetoothManager bluetoothManager;

    final long scanDurationMs = 2000L;
    final long scanIntervalMs = 5000L;

    private BeaconScanner scanner;
    private Thread scannerThread;

    private final RemoteCallbackList<BeaconServiceCallback> callbacks = new RemoteCallbackList<>();

    private void notifyCallbacks( String Uuid, String Major, String Minor, int Rssi, int TxPower ) {
        // beginBroadcast takes a snapshot of the registered callbacks and must be closed by
        // finishBroadcast; a RemoteException from one listener is swallowed, so the rest still get
        // the sighting.
        int n = callbacks.beginBroadcast();
        for( int i = 0; i < n; i++ ) {
            try {
                callbacks.getBroadcastItem(i).onBeaconDetected( Uuid, Major, Minor, Rssi, TxPower );
            } catch( RemoteException e ) {}
        }
        callbacks.finishBroadcast();
    }

    private BeaconServiceInterface.BeaconServiceInterfaceStub binder = new BeaconServiceInterface.BeaconServiceInterfaceStub() {

        public void unregisterCallback( BeaconServiceCallback callback )
        {
            callbacks.unregister( callback );
        }

        public void registerCallback( BeaconServiceCallback callback )
        {
            // RemoteCallbackList keys callbacks by their Binder and drops them when the listener's
            // process dies.
            callbacks.register( callback );
        }
    };

    public iBeaconService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binds only for the action "jp.gartador.kurhotel.beacon.service.BeaconServiceInterface";
        // any other action gets null and no connection.
        if( BeaconServiceInterface.class.getName().equals( intent.getAction() ) ) {
            return binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService( BLUETOOTH_SERVICE );
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // Starts the scanner thread at creation; onStartCommand starts one only when none is running.
        scanner = new BeaconScanner( adapter );
        scannerThread = new Thread( scanner );
        scannerThread.start();
    }

    @Override
    public void onDestroy() {
        scanner.scanning = false;
        super.onDestroy();
    }

    @Override
    public void onStart( Intent intent, int startId ) {
        super.onStart( intent, startId );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // A live scanner thread means no second one is started; START_STICKY asks the system to
        // recreate the service after killing it.
        if( scannerThread.isAlive() ) return START_STICKY;
        BluetoothManager manager =  (BluetoothManager) getSystemService( BLUETOOTH_SERVICE );
        BluetoothAdapter adapter = manager.getAdapter();
        scanner = new BeaconScanner( adapter );
        scannerThread = new Thread( scanner );
        scannerThread.start();
        return START_STICKY;
    }
}
