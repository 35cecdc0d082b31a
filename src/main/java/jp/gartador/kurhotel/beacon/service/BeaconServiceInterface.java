/*
 * Lets a client register and unregister a BeaconServiceCallback with the beacon service over
 * Binder. The Proxy writes the interface token and the callback as a strong Binder, then sends
 * code 1 to register or code 2 to unregister, both one-way. The Stub's onTransact reads the Binder
 * back, turns it into a callback with BeaconServiceCallbackStub.asInterface, and calls the
 * matching abstract method, which iBeaconService implements. The codes and the descriptor must
 * match on both sides.
 */
package jp.gartador.kurhotel.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconServiceInterface extends IInterface {
    public void registerCallback( BeaconServiceCallback callback ) throws RemoteException;

    public void unregisterCallback(BeaconServiceCallback callback) throws RemoteException;

    public static abstract class BeaconServiceInterfaceStub extends Binder implements BeaconServiceInterface
    {

        private static class BeaconServiceInterfaceProxy implements BeaconServiceInterface
        {

            private IBinder binder;

            BeaconServiceInterfaceProxy( IBinder binder ) {
                this.binder = binder;
            }

            public IBinder asBinder() {
                return binder;
            }

            /**
             * Code 2 here pairs with case 2 in onTransact; swapping the numbers on one side would
             * register where the caller meant to unregister.
             */
            public void unregisterCallback( BeaconServiceCallback callback ) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken( "jp.gartador.kurhotel.beacon.service.iBeaconServiceInterface" );
                    // The callback travels as its Binder object, so the service gets a reference
                    // it can call back through, not a copy.
                    _data.writeStrongInterface( callback );
                    // One-way: the call returns at once, so the caller cannot tell whether the
                    // service has already removed the callback.
                    binder.transact( 2, _data, null, IBinder.FLAG_ONEWAY );

                } finally {
                    _data.recycle();
                }
            }

            public void registerCallback( BeaconServiceCallback callback ) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken( "jp.gartador.kurhotel.beacon.service.iBeaconServiceInterface" );
                    _data.writeStrongInterface( callback );
                    binder.transact( 1, _data, null, IBinder.FLAG_ONEWAY );

                } finally {
                    _data.recycle();
                }
            }
        }

        public BeaconServiceInterfaceStub() {
            this.attachInterface( this, "jp.gartador.kurhotel.beacon.service.iBeaconServiceInterface" );
        }

        /**
         * A null binder gives null; a Binder in this process carrying this descriptor is returned
         * directly, so no Parcel is built.
         */
        public static BeaconServiceInterface asInterface( IBinder binder )
        {
            if( binder == null ) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface( "jp.gartador.kurhotel.beacon.service.iBeaconServiceInterface");
            if( iin != null && iin instanceof BeaconServiceInterface )
            {
                return ( BeaconServiceInterface ) iin;
            }
            return new BeaconServiceInterfaceProxy( binder );
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException {
            if( code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION ) {
                data.enforceInterface( "jp.gartador.kurhotel.beacon.service.iBeaconServiceInterface" );
            }

            switch( code ) {
                case INTERFACE_TRANSACTION:
                    reply.writeString( "jp.gartador.kurhotel.beacon.service.iBeaconServiceInterface" );
                    return true;

                case 1:
                    // asInterface gives the listener's own stub when it lives in the service's
                    // process, a Proxy otherwise, and null for a null Binder.
                    this.registerCallback( BeaconServiceCallback.BeaconServiceCallbackStub.asInterface( data.readStrongBinder() ) );
                    return true;

                case 2:
                    this.unregisterCallback( BeaconServiceCallback.BeaconServiceCallbackStub.asInterface( data.readStrongBinder() ) );
                    return true;
            }
            return super.onTransact( code, data, reply, flags );
        }
    }
}
