/*
 * Carries one beacon sighting (uuid, major, minor, signal strength and transmit power) over Binder
 * from the scanning service to a listener. asInterface returns a Stub from the same process as is,
 * or wraps a remote IBinder in the Proxy. The Proxy writes the arguments into a Parcel and sends
 * code 1 one-way, and the Stub's onTransact reads them back in the same order and calls
 * onBeaconDetected. Both sides must agree on the descriptor, the code and the field order.
 */
package jp.gartador.kurhotel.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconServiceCallback extends IInterface {

    public void onBeaconDetected(String Uuid, String Major, String Minor, int Rssi, int TxPower) throws RemoteException;

    public static abstract class BeaconServiceCallbackStub extends Binder implements BeaconServiceCallback
    {

        private static class BeaconServiceCallbackProxy implements BeaconServiceCallback
        {

            private IBinder binder;

            BeaconServiceCallbackProxy( IBinder binder ) {
                this.binder = binder;
            }

            public IBinder asBinder() {
                return binder;
            }

            public void onBeaconDetected( String Uuid, String Major,
                                          String Minor, int Rssi, int TxPower) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("jp.gartador.kurhotel.beacon.service.iBeaconServiceCallback");
                    _data.writeString(Uuid);
                    _data.writeString(Major);
                    _data.writeString(Minor);
                    _data.writeInt(Rssi);
                    _data.writeInt(TxPower);
                    // FLAG_ONEWAY makes the call return without waiting for the receiver, which is
                    // why no reply Parcel is passed; exceptions on the receiving side never reach
                    // this caller.
                    binder.transact( 1, _data, null, IBinder.FLAG_ONEWAY );

                } finally {
                    _data.recycle();
                }
            }
        }

        public BeaconServiceCallbackStub() {
            // Attaching the descriptor lets queryLocalInterface in asInterface find this object
            // when caller and stub share a process.
            this.attachInterface( this, "jp.gartador.kurhotel.beacon.service.iBeaconServiceCallback" );
        }

        public static BeaconServiceCallback asInterface( IBinder binder )
        {
            if( binder == null ) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface( "jp.gartador.kurhotel.beacon.service.iBeaconServiceCallback");
            if( iin != null && iin instanceof BeaconServiceCallback )
            {
                return ( BeaconServiceCallback ) iin;
            }
            return new BeaconServiceCallbackProxy( binder );
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException {
            // Only user call codes carry the interface token, so enforceInterface is skipped for
            // system codes such as INTERFACE_TRANSACTION.
            if( code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION ) {
                data.enforceInterface( "jp.gartador.kurhotel.beacon.service.iBeaconServiceCallback" );
            }

            switch( code ) {
                case INTERFACE_TRANSACTION:
                    reply.writeString( "jp.gartador.kurhotel.beacon.service.iBeaconServiceCallback" );
                    return true;

                case 1:
                    // Java evaluates arguments left to right, so these reads match the Proxy's
                    // write order: three strings, then Rssi, then TxPower.
                    this.onBeaconDetected( data.readString(), data.readString(),
                            data.readString(), data.readInt(), data.readInt());
                    return true;
            }
            return super.onTransact( code, data, reply, flags );
        }
    }
}
