/*
 * Lets the user enter a license key, verify it through LicenseVerifyTask, and see the result on
 * the activate button. Pressing the button upper-cases the input and starts the task with this
 * activity as the LicenseCallback. The callback then stores the license through saveLicense and
 * reports a result code through onLicenseResult. updateLicenseResult turns that code into
 * analytics, a button label and color, and on success moves on to AboutActivity. Editing the text
 * resets the button. ScanController is paused and resumed with the activity lifecycle.
 */
package zms.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenremex.msecurity.R;
import com.fenremex.security.Application;
import com.fenremex.security.controller.ScanController;
import com.fenremex.security.storage.Prefs;
import com.fenremex.security.ui.activity.AboutActivity;

import common.LicenseVerifyTask;
import common.license.LicenseCallback;

import java.util.Locale;

public class LicenseActivity extends AppCompatActivity implements LicenseCallback {
    private ScanController licenseManager;
    private LicenseVerifyTask verifyTask;
    private EditText licenseInput;
    private Button activateButton;

    /**
     * Stores the license and its time in Prefs; the int time is widened to long for the
     * "license_last_time" key.
     */
    @Override
    public void saveLicense(String license, int time) {
        Prefs.putString("license", license);
        Prefs.putLong("license_last_time", (long) time);
    }

    @Override
    public void onLicenseResult(int result) {
        updateLicenseResult(result);
    }

    /**
     * Codes 1, 2 and 3 set a success, not-verified or error label. Any other code resets the
     * button to its default, but is still logged as "Error". For example, code 0 logs "Error" and
     * shows activate_now in blue.
     */
    public void updateLicenseResult(int result) {
        // The callback can arrive before onCreate has found the views, and then nothing is logged
        // or shown.
        if (activateButton == null)
            return;

        Bundle params = new Bundle();
        params.putString("Result", result == 1 ? "Success" : (result == 2 ? "NotVerified" : "Error"));
        // The logged license is the current field text, which may have been edited since
        // verification started.
        params.putString("License", licenseInput.getText().toString());
        Application.logEventWithBundle("License", "Activate", params);

        switch (result) {
            case 1:
                activateButton.setText(R.string.license_success);
                activateButton.setBackgroundColor(getResources().getColor(R.color.okay));
                // On success, AboutActivity is opened and this screen is closed, so the user
                // cannot go back to it.
                startActivity(new Intent(this, AboutActivity.class));
                this.finish();
                break;
            case 2:
                activateButton.setText(R.string.license_not_verified);
                activateButton.setBackgroundColor(getResources().getColor(R.color.alarm));
                break;
            case 3:
                activateButton.setText(R.string.license_error);
                activateButton.setBackgroundColor(getResources().getColor(R.color.alarm));
                break;
            default:
                activateButton.setText(R.string.activate_now);
                activateButton.setBackgroundColor(getResources().getColor(R.color.blue_normal));

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        // licenseManager is used only in onPause and onResume, where it follows the activity
        // lifecycle.
        licenseManager = new ScanController(this);

        String domain = "https://www.vendor.example";
        String purchaseLink = domain + "/mobile-antivirus?utm_source=mobileapp";

        licenseInput = (EditText) findViewById(R.id.editLicense);
        activateButton = (Button) findViewById(R.id.buttonLicense);
        TextView site = (TextView) findViewById(R.id.textSite);
        TextView privacy = (TextView) findViewById(R.id.textEULA);
        TextView zms = (TextView) findViewById(R.id.textZMS);
        TextView copyright = (TextView) findViewById(R.id.textCopy);
        // Opens the purchase page built above through an ACTION_VIEW intent and logs the click.
        site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Application.logEvent("VisitWebsite", "Click");
                Intent openPage = new Intent(Intent.ACTION_VIEW, Uri.parse(purchaseLink));
                startActivity(openPage);
            }
        });

        privacy.setVisibility(View.VISIBLE);
        // Shows the EULA text from string resources in a dialog with a close button.
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LicenseActivity.this);
                builder.setTitle(LicenseActivity.this.getString(R.string.eula_title))
                        .setMessage(LicenseActivity.this.getString(R.string.eula_text))
                        .setPositiveButton(LicenseActivity.this.getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
        licenseInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a shown result, so a success or error label never stays next to
                // a changed key.
                activateButton.setText(R.string.activate_now);
                activateButton.setBackgroundColor(getResources().getColor(R.color.blue_normal));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String user = String.valueOf(licenseInput.getText());

                // The empty check runs before trimming, so input made only of spaces still starts
                // verification, with an empty string.
                if (user.isEmpty())
                    return;
                // A fixed US English locale keeps the upper-casing the same on every device; in a
                // Turkish locale, "i" would otherwise become a dotted capital. For example, "
                // ab-12 " becomes "AB-12".
                user = user.toUpperCase(new Locale("en", "US")).trim();
                verifyTask = new LicenseVerifyTask(getApplicationContext(), user, LicenseActivity.this);
                verifyTask.execute();
                // The button shows the verifying label until onLicenseResult replaces it.
                activateButton.setText(R.string.license_verifying);
                activateButton.setBackgroundColor(getResources().getColor(R.color.blue_normal));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any verification still running, passing true to allow it to be interrupted.
        if (verifyTask != null)
            verifyTask.cancel(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        licenseManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        licenseManager.resume();
    }
}
