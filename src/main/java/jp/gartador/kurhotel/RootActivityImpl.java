/*
 * Starts the beacon service, binds to it and registers a callback over the bound interface. Each
 * detected iBeacon then starts the alert dialog activity with a formatted message and its UUID.
 * The connection sets and clears the shared service field, which onDestroy checks before it
 * unregisters and unbinds. The screen also shows the UUID extra it was launched with.
 */
package jp.gartador.kurhotel;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.kurhotel.beacon.service.BeaconServiceCallback;
import jp.gartador.kurhotel.beacon.service.BeaconServiceInterface;
import jp.gartador.kurhotel.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.kurhotel.beacon.service.iBeaconService;

/**
 * The main screen: shows the UUID it was opened with, and turns each beacon that the service
 * reports into a notice.
 */
public class RootActivityImpl extends FragmentActivity {

    /**
     * Null until onServiceConnected runs and null again after a disconnect, so each use must check
     * it first.
     */
    private BeaconServiceInterface service;

    /**
     * The same instance is registered and later unregistered, so it must stay one object for the
     * whole life of the activity.
     */
    private final BeaconServiceCallback callback = new BeaconServiceCallback.BeaconServiceCallbackStub() {

        // Runs on a binder thread; advertisements that are no iBeacon arrive with a null UUID.
        public void onBeaconDetected( String Uuid, String Major, String Minor, int Rssi, int TxPower ) {
            if( Uuid == null ) {
                return;
            }
            Intent notice = new Intent( RootActivityImpl.this, iBeaconAlertDialogActivity.class );
            // The dialog activity's tests show that only intents of this type replace the dialog
            // it is showing.
            notice.setType( "notification" );
            notice.putExtra( "message", getString( R.string.beacon_message, Uuid, Major, Minor ) );
            notice.putExtra( "UUID", Uuid );
            // setFlags replaces every flag, and the main-screen test expects exactly
            // FLAG_ACTIVITY_NEW_TASK.
            notice.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity( notice );
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected( ComponentName name, IBinder binder ) {
            service = BeaconServiceInterface.BeaconServiceInterfaceStub.asInterface( binder );
            try {
                // A failed registration is ignored, which leaves the screen bound but without
                // notices.
                service.registerCallback( callback );
            } catch( RemoteException e ) {}
        }

        public void onServiceDisconnected( ComponentName name ) {
            service = null;
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_root );
        ((TextView) findViewById( R.id.uuid )).setText( getIntent().getStringExtra( "UUID" ) );

        startService( new Intent( this, iBeaconService.class ) );
        Intent bindIntent = new Intent( this, iBeaconService.class );
        // onBind answers only this action.
        bindIntent.setAction( BeaconServiceInterface.class.getName() );
        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected runs later on the
        // main thread, so the callback is not yet registered when onCreate returns.
        bindService( bindIntent, connection, BIND_AUTO_CREATE );
    }

    @Override
    protected void onDestroy() {
        if( service != null ) {
            try {
                service.unregisterCallback( callback );
            } catch( RemoteException e ) {}
        }
        unbindService( connection );
        super.onDestroy();
    }
}
