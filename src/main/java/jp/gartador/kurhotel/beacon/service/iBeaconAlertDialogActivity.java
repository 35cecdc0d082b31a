/*
 * Shows a beacon notice as a dialog over the lock screen and, when the open button is pressed,
 * starts RootActivityImpl with the beacon's UUID. onCreate disables the keyguard through a
 * KeyguardLock kept in a field and builds the dialog from the launching intent's "message" and
 * "UUID" extras. onDestroy re-enables that lock, so it is held for the activity's lifetime.
 * onNewIntent shows a fresh dialog when a later intent of type "notification" reaches the running
 * instance.
 */
package jp.gartador.kurhotel.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.kurhotel.R;
import jp.gartador.kurhotel.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {

    String tag = "iBeaconAlertDialogActivity";

    /**
     * Set true when either button of the dialog built in onCreate is pressed.
     */
    boolean responded = false;

    KeyguardManager.KeyguardLock kgLock;

    private void openMainActivity( String uuid, DialogInterface dialog, int which ) {
        responded = true;
        Intent mainIntent = new Intent(this, RootActivityImpl.class);
        // The main screen reads the key "UUID".
        mainIntent.putExtra( "UUID", uuid );
        // FLAG_ACTIVITY_NEW_TASK lets the main screen start in its own task; the open button does
        // not finish this activity.
        mainIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity( mainIntent );
    }

    private void dismissDialog( DialogInterface dialog, int which ) {
        responded = true;
        this.finish();
    }

    private void openMainActivityFromIntent( String uuid, DialogInterface dialog, int which ) {
        Intent mainIntent = new Intent(this, RootActivityImpl.class);
        mainIntent.putExtra( "UUID", uuid );
        mainIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity( mainIntent );
    }

    private void dismissDialogFromIntent( DialogInterface dialog, int which ) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // These window flags let the dialog appear over a locked screen and dismiss a keyguard
        // that needs no credentials.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        KeyguardManager kgManager = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        // The lock name joins the package name and the tag, for example
        // "jp.gartador.kurhotel:iBeaconAlertDialogActivity".
        kgLock = kgManager.newKeyguardLock(this.getPackageName() + ":" + tag );
        kgLock.disableKeyguard();

        Intent intent = getIntent();
        String message = intent.getStringExtra( "message" );
        String uuid = intent.getStringExtra( "UUID" );

        new AlertDialog.Builder( this )
                .setTitle( getString( R.string.dialog_notification_title ) )
                .setMessage( message )
                .setIcon( R.drawable.info_icon )
                .setPositiveButton( getString( R.string.dialog_button_open ),
                        (dialog, which) -> openMainActivity( uuid, dialog, which ) )
                .setNegativeButton( getString( R.string.dialog_button_close ),
                        (dialog, which) -> dismissDialog( dialog, which ) )
                .show().setCancelable(false );
    }

    @Override
    protected void onDestroy() {
        // Gives the lock screen back once the notice is gone.
        kgLock.reenableKeyguard();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent( intent );
        String notify = intent.getType();
        // Passing the same value as flags and mask sets only FLAG_SHOW_WHEN_LOCKED and leaves the
        // window's other flags as they were.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Only intents whose type is exactly "notification" produce a dialog; any other or missing
        // type does nothing beyond the window flag change.
        if( notify != null && notify.equals( "notification" ) ) {
            String message = intent.getStringExtra( "message" );
            // The uuid comes from the key "UUID", as in onCreate.
            String uuid = intent.getStringExtra( "UUID" );

            new AlertDialog.Builder( this )
                    .setTitle( getString( R.string.dialog_notification_title ) )
                    .setMessage( message )
                    .setIcon( R.drawable.info_icon )
                    .setPositiveButton( getString( R.string.dialog_button_open ),
                            (dialog, which) -> openMainActivityFromIntent( uuid, dialog, which ) )
                    .setNegativeButton( getString( R.string.dialog_button_close ),
                            (dialog, which) -> dismissDialogFromIntent( dialog, which ) )
                    .show().setCancelable(false );
        }
    }
}
