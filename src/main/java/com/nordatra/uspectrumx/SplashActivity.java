/*
 * Shows a splash background chosen by build flavor and device country, seeds default preferences
 * on first run, then opens MainActivity once every listed runtime permission is held. onCreate
 * builds the mainLauncher runnable before asking for permissions, because
 * onRequestPermissionsResult posts that same runnable on the handler after a full grant. A denial
 * ends the activity. When the system will no longer prompt for a permission, the app's settings
 * screen is offered first.
 */
package com.nordatra.uspectrumx;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.nordatra.rd.uspectrumpar.R;
import com.nordatra.uspectrumx.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Splash Activity
 */
public final class SplashActivity extends AppCompatActivity {

    /**
     * Sent with the request and checked in onRequestPermissionsResult, so the callback handles
     * only this activity's own request.
     */
    private final int permissionRequestCode = 1;
    private final Handler handler = new Handler();
    /**
     * The pause before MainActivity starts, applied both when permissions were already held and
     * after they are granted.
     */
    private final long delayMillis = 500;
    public Runnable mainLauncher;

    /**
     *  Initial preferences
     */
    private void initPreferences(){

        SharedPreferences sp = getSharedPreferences("uSpectrumPAR",
                Context.MODE_PRIVATE);

        // Defaults are written only when the file has no keys at all, so values saved later
        // survive restarts; a file with even one key is left as it is.
        if( sp.getAll().isEmpty() ) {

            sp= getSharedPreferences("uSpectrumPAR",Context.MODE_PRIVATE);
            SharedPreferences.Editor ed= sp.edit();
            // Group keys are stored as decimal strings, e.g. 0xA000 becomes "40960", 0xA010
            // becomes "40976" and 0xA100 becomes "41216"; the other settings start as empty
            // strings.
            ed.putString("FlickerGroup",               String.valueOf(0xA000));
            ed.putString("FlickerSamplingFrequency",   "");
            ed.putString("FlickerSamplingNumber",      "");
            ed.putString("FlickerResolution",          "");
            ed.putString("FlickerGain",                "");
            ed.putString("FlickerCutoffFrequency",     "");
            ed.putString("IntegrationGroup",           String.valueOf(0xA010));
            ed.putString("IntegrationMode",            "");
            ed.putString("IntegrationTime",            "");
            ed.putString("CommandGroup",               String.valueOf(0xA100));
            ed.putString("CommandMeasuredMode",        "");
            ed.putString("ConnectDeviceType",          "");
            ed.putString("ConnectDeviceAddress",       "");
            // apply writes in the background, so onCreate carries on without waiting for the disk.
            ed.apply();

        }
    }

    /**
     * Check is Europe Locale
     * @return true if is Europe
     */
    private boolean isEuropeLocale(){
        boolean is_europe=false;
        ArrayList<String> eu = new ArrayList<>(Arrays.asList
                (new String[]{"FR","GB","IE","BE","LU","NL","MC","DE","AT","CH","LI","PL",
                "CZ","SK","HU","IS","DK","NO","SE","FI","RU","BY","UA","EE","LV","LT","MD",
                "RO","BG","AZ","AM","GE","PT","ES","AD","IT","SM","MT","RS","HR","VA","SI",
                "BA","ME","MK","AL","GR"}));
        String country;
        // Android N added a locale list, and its first entry is used; older versions expose only
        // the single locale field.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            country = getApplicationContext().getResources().
                    getConfiguration().getLocales().get(0).getCountry();
        }else {
            country = getApplicationContext().getResources().
                    getConfiguration().locale.getCountry();
        }

            // Uses an exact, case-sensitive match against two-letter country codes; a locale with
            // no country, or any code outside the list, leaves the result false.
            for(String item: eu) {
                if(item.equals(country)){
                    is_europe=true;
                    break;
                }
            }

        return is_europe;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set splash image
        if( BuildConfig.FLAVOR.equals("uSpectrumX") ) {
            if( !(isEuropeLocale()) ) {
                getWindow().setBackgroundDrawableResource(R.drawable.splash);
            }else {
                getWindow().setBackgroundDrawableResource(R.drawable.splash_europe);
            }
        }else if( BuildConfig.FLAVOR.equals("uSpectrumPAR") ){
            if( !(isEuropeLocale()) ) {
                getWindow().setBackgroundDrawableResource(R.drawable.splash);
            }else {
                getWindow().setBackgroundDrawableResource(R.drawable.splash_europe_par);
            }
        }else {
            getWindow().setBackgroundDrawableResource(R.drawable.splash);
        }

        // Runs before the permission check, so the defaults exist even if the user later denies
        // permissions and the activity finishes.
        initPreferences();

        // Must be assigned before requestPermissions, since the result callback posts this
        // runnable; finish() removes the splash so that Back from MainActivity does not return
        // here.
        mainLauncher= new Runnable() {
            @Override
            public void run() {
                Intent mainIntent= new Intent(SplashActivity.this,MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
        };

        //request all necessary permissions
        String[] permissionsArray = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        // If any permission is missing, the system prompt is shown and the flow continues in
        // onRequestPermissionsResult; otherwise MainActivity starts after the delay.
        if(!PermissionUtils.checker.hasAllPermissions(this, permissionsArray)){
            ActivityCompat.requestPermissions(this, permissionsArray, permissionRequestCode);
        }else{
            handler.postDelayed(mainLauncher,delayMillis);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode==permissionRequestCode){
            // A request that was cancelled comes back with no results and counts as denied.
            boolean isDenied = grantResults.length == 0;
            boolean shouldShowDetail = false;
            // Any single denied entry marks the whole request as denied; e.g. seven grants and one
            // denial still stop the launch.
            for(int k = 0, len =grantResults.length;k<len;k++) {
                if(grantResults[k] != PackageManager.PERMISSION_GRANTED ){
                    isDenied = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // After a denial, a false rationale means the system will no longer prompt
                        // for this permission, so only the settings screen can grant it; below M
                        // this check is skipped and the toast path is taken.
                        if (!shouldShowRequestPermissionRationale(permissions[k])) {
                            shouldShowDetail = true;
                        }
                    }
                }
            }

            if(!isDenied) {
                handler.postDelayed(mainLauncher,delayMillis);
            }else{
                if(shouldShowDetail){
                    // Permission has been denied previously. Please enable it via Settings.
                    DialogInterface.OnClickListener gotoSettings = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this package's app-details settings page in a new task that is
                            // kept out of history and recents; the splash then finishes, so the
                            // app must be restarted after granting.
                            Intent detailSet = new Intent();
                            detailSet.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            detailSet.addCategory(Intent.CATEGORY_DEFAULT);
                            detailSet.setData(Uri.parse("package:" + getPackageName()));
                            detailSet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            detailSet.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            detailSet.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(detailSet);
                            finish();
                        }
                    };
                    DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(SplashActivity.this,"uSpectrumPAR need permissions!" ,Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    };
                    // Both buttons end the activity, and neither one repeats the request.
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.Base_Theme_AppCompat_Dialog_Alert);
                    mBuilder.setMessage("uSpectrumPAR permissions request has been denied.\nPlease go to \"App Setting\" to grant permission and restart app.");
                    mBuilder.setPositiveButton("OK", gotoSettings);
                    mBuilder.setNegativeButton("Cancel", cancel);
                    mBuilder.create().show();
                }else{
                    //denied
                    Toast.makeText(SplashActivity.this,"uSpectrumPAR need permissions!" ,Toast.LENGTH_SHORT).show();
                    // Here the system can still prompt on a later launch, so the activity just
                    // closes after a short notice.
                    finish();
                }
            }
        }
    }
}
