/*
 * Drives iBeaconAlertDialogActivity under Robolectric. Each test starts from a notification intent
 * whose dialog setUp captures, then clicks buttons or sends new intents. The tests check the
 * dialog's title and message, and that the positive button starts RootActivityImpl in a new task
 * with the UUID. The negative button must finish the activity, and the keyguard lock must come
 * back on destroy. Only a new intent of type "notification" may replace the dialog.
 */
package jp.gartador.kurhotel.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import jp.gartador.kurhotel.RootActivityImpl;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class iBeaconAlertDialogActivityTest {

    ActivityController<iBeaconAlertDialogActivity> controller;
    AlertDialog dialog;

    /**
     * Builds the same shape of intent that the main screen sends: a type plus message and UUID
     * extras.
     */
    static Intent notice( String type, String message, String uuid ) {
        return new Intent( RuntimeEnvironment.getApplication(), iBeaconAlertDialogActivity.class )
                .setType( type ).putExtra( "message", message ).putExtra( "UUID", uuid );
    }

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity( iBeaconAlertDialogActivity.class, notice( "notification", "first", "U-1" ) ).setup();
        // setup() has run the activity through resume, so the latest dialog that Robolectric
        // recorded is the one for the first intent.
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void click( AlertDialog shown, int button ) {
        shown.getButton( button ).performClick();
        // Runs any work that the click posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openStartsTheMainScreenWithTheUuid() {
        assertEquals( "Beacon notice", shadowOf( dialog ).getTitle().toString() );
        assertEquals( "first", shadowOf( dialog ).getMessage().toString() );
        click( dialog, DialogInterface.BUTTON_POSITIVE );
        Intent main = shadowOf( controller.get() ).getNextStartedActivity();
        assertEquals( RootActivityImpl.class.getName(), main.getComponent().getClassName() );
        assertEquals( "U-1", main.getStringExtra( "UUID" ) );
        assertEquals( Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags() );
    }

    @Test
    public void closeFinishesAndGivesTheLockScreenBack() {
        // The test expects this lock to be disabled while the dialog is up, and enabled again only
        // once the activity is destroyed, not merely finishing.
        KeyguardManager.KeyguardLock lock = RuntimeEnvironment.getApplication()
                .getSystemService( KeyguardManager.class ).newKeyguardLock( "test" );
        assertFalse( shadowOf( lock ).isEnabled() );
        click( dialog, DialogInterface.BUTTON_NEGATIVE );
        assertTrue( controller.get().isFinishing() );
        // Finishing alone does not run onDestroy under the controller, so the test destroys the
        // activity explicitly.
        controller.destroy();
        assertTrue( shadowOf( lock ).isEnabled() );
    }

    @Test
    public void onlyANewNotificationShowsANewDialog() {
        // A type other than "notification" leaves the first dialog as the latest one.
        controller.newIntent( notice( "other", "ignored", "U-2" ) );
        assertSame( dialog, ShadowAlertDialog.getLatestAlertDialog() );

        controller.newIntent( notice( "notification", "second", "U-3" ) );
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( "second", shadowOf( second ).getMessage().toString() );
        // The second dialog's button must use the UUID from the newer intent, U-3, not the one the
        // activity was created with.
        click( second, DialogInterface.BUTTON_POSITIVE );
        assertEquals( "U-3", shadowOf( controller.get() ).getNextStartedActivity().getStringExtra( "UUID" ) );
    }
}
