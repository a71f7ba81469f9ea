/*
 * Drives the account screens (login, account creation, account editing and the system sign-in
 * screen) under Robolectric, then checks what they leave behind in ParseUser, the AccountManager,
 * the sync settings, the mesh SharedPreferences and the server's stored mails and objects. Each
 * test gets its addresses from newEmail, which records them so tearDown can delete those users
 * with PASSWORD, and CloudJobs.freshProcess runs both before and after every test. Background
 * results are awaited with idleUntil on a condition, never with fixed sleeps. Dialog text is read
 * from ShadowDialog.getLatestDialog, and toasts from ShadowToast. Any test that changes a password
 * must set it back to PASSWORD, or the clean-up could not sign in as that user.
 */
package com.melmelio.smart.control.cloud;

import static com.melmelio.smart.control.MiscJobs.idleUntil;
import static com.melmelio.smart.control.cloud.CloudJobs.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudJobs.app;
import static com.melmelio.smart.control.cloud.CloudJobs.text;
import static com.melmelio.smart.control.cloud.CloudJobs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cloud account jobs, from the app's screens through the Parse SDK to the local Parse Server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Addresses created by the current test. JUnit builds a new instance for each test method, so
     * the list starts empty every time and needs no clearing.
     */
    private final List<String> mEmails = new ArrayList<>();

    @Before
    public void setUp() {
        CloudJobs.freshProcess();
    }

    @After
    public void tearDown() {
        // Deletion signs in with PASSWORD, so it only works for users whose password is PASSWORD
        // when the test ends.
        for (String email : mEmails) {
            CloudJobs.deleteUser(email, PASSWORD);
        }
        CloudJobs.freshProcess();
    }

    /**
     * Records the address before returning it, so the user is cleaned up even if the test fails
     * after creating it.
     */
    private String newEmail() {
        String email = CloudJobs.uniqueEmail();
        mEmails.add(email);
        return email;
    }

    /**
     * Returns null unless the latest dialog is still showing, so an old dismissed dialog can never
     * satisfy a wait. The callers compare with expected.equals(dialogMessage()), which is simply
     * false on null and keeps idleUntil polling.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : text((TextView) dialog.findViewById(android.R.id.message));
    }

    /** Fills the reset/resend dialog the button opened and confirms it. */
    private static void confirmEmailDialog(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // The dialog may appear only after queued work runs. The instanceof check also covers
        // null, and it makes the cast on the next line safe.
        idleUntil("the email dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void createAccountFromTheLoginScreen() throws Exception {
        String email = newEmail();
        LoginActivity login = CloudJobs.startLogin();
        type(login, R.id.email_address, email);
        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.create_account).performClick();

        // Login starts the creation screen for a result. The same intent is passed back to
        // receiveResult below, so the result is matched to this request.
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(AccountCreationActivity.class.getName(), started.getComponent().getClassName());
        // Built from the started intent, so the extras that login put in it reach the creation
        // screen.
        AccountCreationActivity creation = Robolectric.buildActivity(AccountCreationActivity.class, started).setup().get();
        // The typed address and password come along; the names are asked here.
        assertEquals(email, text(creation, R.id.email_address));
        type(creation, R.id.first_name, "Ada");
        type(creation, R.id.last_name, "Lovelace");
        creation.findViewById(R.id.create_account).performClick();
        // The creation screen finishes itself once the sign-up answer arrives. A finishing screen
        // is the signal that the background work is done.
        idleUntil("the sign-up", creation::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(creation).getResultCode());
        // Exactly one verifyEmail mail is expected for this address. The null current user shows
        // that the sign-up left no one signed in.
        CloudJobs.awaitMail("verifyEmail", email, 1);
        assertNull(ParseUser.getCurrentUser());

        // Back on the login screen with the new credentials: signing in waits for the verification.
        type(login, R.id.email_address, "");
        type(login, R.id.password, "");
        // Both fields were cleared just above, so the address check that follows can pass only if
        // the result intent filled the field again.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(creation).getResultIntent());
        assertEquals(email, text(login, R.id.email_address));
        login.findViewById(R.id.log_in).performClick();
        // An unverified sign-in is answered with a dialog rather than a toast. The test waits
        // until that dialog's message is link_not_verified.
        idleUntil("the refusal", () -> login.getString(R.string.link_not_verified).equals(dialogMessage()));
        assertFalse(login.isFinishing());
        // No system account of this type is added, yet the next line shows that ParseUser holds
        // the signed-in user with first name Ada.
        assertEquals(0, android.accounts.AccountManager.get(app()).getAccountsByType(Authenticator.ACCOUNT_TYPE).length);
        assertEquals("Ada", ParseUser.getCurrentUser().getString("firstName"));
    }

    @Test
    public void createAccountThatExistsShowsTheAddressTaken() throws Exception {
        String email = newEmail();
        CloudJobs.createVerifiedUser(email, "Ada", "Lovelace");
        // The extras skip the login screen. The password here differs from PASSWORD, so the check
        // at the end can tell whether the stored one changed.
        Intent intent = new Intent(app(), AccountCreationActivity.class)
                .putExtra(AuthenticatorActivity.KEY_EMAIL_ADDRESS, email)
                .putExtra(AuthenticatorActivity.KEY_PASSWORD, "Other-pass-2");
        AccountCreationActivity creation = Robolectric.buildActivity(AccountCreationActivity.class, intent).setup().get();
        type(creation, R.id.first_name, "Someone");
        type(creation, R.id.last_name, "Else");
        creation.findViewById(R.id.create_account).performClick();

        String taken = creation.getString(R.string.email_address_taken);
        // String.valueOf turns a null error into the text "null", so the comparison just stays
        // false until the error is set, instead of throwing.
        idleUntil("the refusal", () -> taken.equals(String.valueOf(CloudJobs.layout(creation, R.id.email_address).getError())));
        assertFalse(creation.isFinishing());
        // The existing account keeps its password.
        assertEquals("Ada", ParseUser.logIn(email, PASSWORD).getString("firstName"));
    }

    @Test
    public void signInSyncsThenStaysSignedIn() throws Exception {
        String email = newEmail();
        CloudJobs.createVerifiedUser(email, "Grace", "Hopper");
        LoginActivity login = CloudJobs.signIn(email, PASSWORD);

        // A successful sign-in moves on to SmartControlActivity.
        assertEquals(SmartControlActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        Account account = CloudJobs.systemAccount(email);
        assertTrue(Arrays.asList(android.accounts.AccountManager.get(app()).getAccountsByType(Authenticator.ACCOUNT_TYPE)).contains(account));
        assertTrue(ContentResolver.getSyncAutomatically(account, HomeContract.AUTHORITY));
        // The first sync gave this account its mesh credentials, kept on the server too.
        String meshName = app().getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).getString("mesh_name", null);
        // The mesh name is the first 8 characters of the user's objectId. For example, an objectId
        // of "abcdEFGH12" gives a mesh name of "abcdEFGH".
        assertEquals(ParseUser.getCurrentUser().getObjectId().substring(0, 8), meshName);
        // Waits until the server holds exactly one Credential object.
        idleUntil("the credential upload", () -> CloudJobs.serverCount("Credential") == 1);

        // Opened again, the app skips the form and goes home at once, without another sync.
        int requests = CloudJobs.syncRequests(account);
        LoginActivity again = CloudJobs.startLogin();
        assertTrue(again.isFinishing());
        assertEquals(SmartControlActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(requests, CloudJobs.syncRequests(account));
    }

    @Test
    public void signInWithAWrongPasswordIsRefused() throws Exception {
        String email = newEmail();
        CloudJobs.createVerifiedUser(email, "Grace", "Hopper");
        LoginActivity login = CloudJobs.startLogin();
        type(login, R.id.email_address, email);
        type(login, R.id.password, "Wrong-pass-9");
        login.findViewById(R.id.log_in).performClick();

        // A wrong password is answered with a toast, not a dialog. No current user and no system
        // account are left afterwards.
        String refused = login.getString(R.string.popup_invalid_email_password);
        idleUntil("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        assertEquals(0, android.accounts.AccountManager.get(app()).getAccountsByType(Authenticator.ACCOUNT_TYPE).length);
    }

    @Test
    public void resetPasswordSendsTheResetMail() throws Exception {
        String email = newEmail();
        CloudJobs.createVerifiedUser(email, "Grace", "Hopper");
        LoginActivity login = CloudJobs.startLogin();
        type(login, R.id.email_address, email);
        confirmEmailDialog(login, R.id.forgot_password);

        // The reset_sent confirmation arrives as a dialog message. The mail's link must begin with
        // the configured parse_server_url.
        idleUntil("the confirmation", () -> login.getString(R.string.reset_sent).equals(dialogMessage()));
        String link = CloudJobs.awaitMail("passwordReset", email, 1).getString("link");
        assertTrue(link, link.startsWith(app().getString(R.string.parse_server_url)));
    }

    @Test
    public void resendVerificationSendsANewLinkUntilVerified() throws Exception {
        String email = newEmail();
        // The user is signed up but not verified, so a resend is allowed and the sign-up's own
        // mail is the first of two.
        CloudJobs.signUp(email, "Alan", "Turing");
        LoginActivity login = CloudJobs.startLogin();
        type(login, R.id.email_address, email);
        confirmEmailDialog(login, R.id.validation_email);

        idleUntil("the confirmation", () -> login.getString(R.string.link_sent, email).equals(dialogMessage()));
        // Waits for the second verifyEmail mail and opens its link. The login that follows then
        // reports emailVerified as true.
        CloudJobs.openLink(CloudJobs.awaitMail("verifyEmail", email, 2).getString("link"));
        assertTrue(ParseUser.logIn(email, PASSWORD).getBoolean("emailVerified"));
        ParseUser.logOut();

        // Once verified, the cloud answers that nothing needs resending.
        ShadowDialog.getLatestDialog().dismiss();
        // Now that the address is verified, a resend is refused with a toast, and the mail count
        // stays at 2 with no third mail.
        confirmEmailDialog(login, R.id.validation_email);
        String verified = login.getString(R.string.popup_account_already_validated);
        idleUntil("the answer", () -> verified.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, CloudJobs.mails("verifyEmail", email).size());
    }

    /** Signs in with an unverified address and closes the screen before the answer: no dialog on it. */
    private static void signInThenClose(Activity screen, String email) {
        type(screen, R.id.email_address, email);
        type(screen, R.id.password, PASSWORD);
        // The flag is set to true before the click, so its change to false is a reliable sign that
        // the sign-in answer has arrived.
        AccountUtils.mIsLoggedOut = true;
        screen.findViewById(R.id.log_in).performClick();
        // Finishing right after the click, and before the answer, is the case under test. Once the
        // answer comes, no showing dialog may remain.
        screen.finish();
        idleUntil("the answer", () -> !AccountUtils.mIsLoggedOut);
        assertNull(dialogMessage());
    }

    @Test
    public void signInClosedWhileSigningInShowsNoDialog() throws Exception {
        String email = newEmail();
        CloudJobs.signUp(email, "Alan", "Turing");
        // The sign-in screen that the system's account settings open, then the app's own.
        signInThenClose(Robolectric.buildActivity(AuthenticatorActivity.class, new Intent()).setup().get(), email);
        // Each call sets the flag itself, so the second screen's run does not depend on where the
        // first one left it.
        signInThenClose(CloudJobs.startLogin(), email);
    }

    @Test
    public void editAccountSavesTheNamesOnTheServer() throws Exception {
        String email = newEmail();
        CloudJobs.createVerifiedUser(email, "Grace", "Hopper");
        CloudJobs.signIn(email, PASSWORD);
        // Changed meanwhile from another phone: the screen shows the server's names.
        ParseUser elsewhere = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        elsewhere.put("firstName", "Amazing");
        elsewhere.save();

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, new Intent()).setup().get();
        // Typing only starts after the server's name appears, so the loaded names cannot overwrite
        // the typed ones.
        idleUntil("the server's names", () -> "Amazing".equals(text(account, R.id.first_name)));
        type(account, R.id.first_name, "Rear Admiral");
        type(account, R.id.last_name, "Hopper-Murray");
        shadowOf(account).clickMenuItem(R.id.menu_save);
        idleUntil("the save", account::isFinishing);

        // Fetching the user again from the server proves the save reached it, rather than only the
        // local copy.
        ParseUser saved = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        assertEquals("Rear Admiral", saved.getString("firstName"));
        assertEquals("Hopper-Murray", saved.getString("lastName"));
    }

    /**
     * A new verified user signs in, opens the account screen's change-password dialog, types the
     * old password, the new one and its confirmation, and presses OK.
     */
    private static AccountActivity changePassword(String email, String newPassword, String confirmation) throws Exception {
        // This helper also creates and signs in the user, so callers pass only an address from
        // newEmail.
        CloudJobs.createVerifiedUser(email, "Grace", "Hopper");
        CloudJobs.signIn(email, PASSWORD);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, new Intent()).setup().get();
        account.findViewById(R.id.update_pwd).performClick();
        // The dialog is cast straight away with no wait. This relies on the click opening it at
        // once.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.old_pwd_edittext)).setText(PASSWORD);
        ((TextView) dialog.findViewById(R.id.new_pwd_edittext)).setText(newPassword);
        ((TextView) dialog.findViewById(R.id.check_new_pwd_edittext)).setText(confirmation);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return account;
    }

    @Test
    public void changePasswordChecksTheOldOneThenSavesTheNewOne() throws Exception {
        String email = newEmail();
        AccountActivity account = changePassword(email, "New-pass-3", "New-pass-3");
        // The screen finishing marks the end of the password change.
        idleUntil("the new password", account::isFinishing);

        ParseUser.logOut();
        assertEquals(email, ParseUser.logIn(email, "New-pass-3").getEmail());
        // Back to the first password, which the clean-up signs in with.
        ParseUser.getCurrentUser().setPassword(PASSWORD);
        ParseUser.getCurrentUser().save();
    }

    @Test
    public void changePasswordWithAnUnmatchedConfirmationKeepsTheOldOne() throws Exception {
        String email = newEmail();
        AccountActivity account = changePassword(email, "New-pass-3", "New-pass-4");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // A confirmation that does not match sets an error on the confirmation field and leaves
        // the dialog open. The old password still logs in.
        assertEquals(account.getString(R.string.password_confirmation_incorrect),
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.check_new_pwd)).getError()));
        assertTrue(dialog.isShowing());
        ParseUser.logOut();
        assertEquals(email, ParseUser.logIn(email, PASSWORD).getEmail());
    }

    @Test
    public void signOutEndsTheSessionAndTheSync() throws Exception {
        String email = newEmail();
        CloudJobs.createVerifiedUser(email, "Grace", "Hopper");
        CloudJobs.signIn(email, PASSWORD);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, new Intent()).setup().get();
        account.findViewById(R.id.log_out).performClick();
        idleUntil("the sign-out", account::isFinishing);

        // Signing out also returns KEY_ACTION_DELETE as true in the result intent.
        assertTrue(shadowOf(account).getResultIntent().getBooleanExtra(AccountActivity.KEY_ACTION_DELETE, false));
        assertNull(ParseUser.getCurrentUser());
        assertTrue(AccountUtils.mIsLoggedOut);
        // Signing out turns off the account's automatic sync and removes the stored mesh name. The
        // next login screen therefore stays open instead of going home.
        assertFalse(ContentResolver.getSyncAutomatically(CloudJobs.systemAccount(email), HomeContract.AUTHORITY));
        assertNull(app().getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE).getString("mesh_name", null));
        // The next start shows the login form.
        assertFalse(CloudJobs.startLogin().isFinishing());
    }

    @Test
    public void deleteAccountRemovesItFromTheServer() throws Exception {
        String email = newEmail();
        CloudJobs.createVerifiedUser(email, "Grace", "Hopper");
        CloudJobs.signIn(email, PASSWORD);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, new Intent()).setup().get();
        shadowOf(account).clickMenuItem(R.id.menu_delete);
        // Deletion asks for confirmation first, and nothing happens until the positive button is
        // pressed.
        idleUntil("the confirmation dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the deletion", account::isFinishing);

        assertTrue(shadowOf(account).getResultIntent().getBooleanExtra(AccountActivity.KEY_ACTION_DELETE, false));
        assertFalse(ContentResolver.getSyncAutomatically(CloudJobs.systemAccount(email), HomeContract.AUTHORITY));
        // Only ParseException is caught, so the AssertionError thrown when login succeeds still
        // fails the test. A deleted user gives OBJECT_NOT_FOUND.
        try {
            ParseUser.logIn(email, PASSWORD);
            throw new AssertionError("the account is still on the server");
        } catch (ParseException e) {
            assertEquals(ParseException.OBJECT_NOT_FOUND, e.getCode());
        }
        // The app restarted to the login form; another account signs in there and syncs.
        String next = newEmail();
        CloudJobs.createVerifiedUser(next, "Ada", "Lovelace");
        CloudJobs.signIn(next, PASSWORD);
        assertEquals(next, ParseUser.getCurrentUser().getEmail());
    }
}
