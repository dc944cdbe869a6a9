/*
 * Main screen that switches the whistle-listening service on and off and links to settings, the
 * test screen, sharing and rating. toggleService saves the toggle's state in AppPrefs, and
 * onResume restores it from there. On API 23 and up, switching on first passes through
 * checkOverlayPermission. When that opens the overlay settings screen, its answer reaches
 * onActivityResult, which hands it to onRequestPermissionsResult, which calls toggleService.
 * Camera, storage and audio permissions are requested at creation, a bottom strip shows
 * cross-promotion items, and back shows an exit ad when one is ready.
 */
package com.dravilix.whistlephonefinder.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.dexati.adclient.AdManager;
import com.dexati.adclient.CrossPromo;
import com.dravilix.whistlephonefinder.R;
import com.dravilix.whistlephonefinder.prefs.AppPrefs;
import com.dravilix.whistlephonefinder.services.NotificationService;
import com.dravilix.whistlephonefinder.services.TorchHelperService;
import com.dravilix.whistlephonefinder.services.WhistleHelperService;

public class MainActivity extends AppCompatActivity {

    /**
     * These three arrays and drawableIds in onCreate hold ten entries each and list the same items
     * in the same order, so an item added to one goes at the same position in all four.
     */
    private static String[] adIds = {"calldetail","screenrecorder","callringtone","emojikeyboard","fullscreen","photolock","cutpaste","pinkkey","slideshow","waterfall"};
    private static String[] adTitles = {"Caller Location","Screen Recorder","Caller Ringtone","Emoji Keyboard","Full Screen Caller Id","Photo Locker","Cut Paste Photos","Pink Keyboard","Slideshow Maker","Waterfall Frames"};
    private static String[] adPackages = {"com.dravilix.calldetailscreen","com.dravilix.screenrecorder","com.dravilix.calltalk","com.dravilix.emoji.keyboard","com.dravilix.fullcaller","com.dravilix.gallerylocker","com.km.cutpaste.util","com.dravilix.pink.keyboard","com.liveoakvideo.videoslideshow","com.km.waterfallframes"};

    /**
     * toggleService reads its checked state to choose between start and stop, so the state must be
     * set before toggleService runs.
     */
    private ToggleButton serviceToggle;
    private Button testButton;

    int version = 1;
    String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Manifest.permission.CAMERA};

    private void openSettings() {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void requestPermissions(){
        // Each check returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum is 0
        // only when all three are granted; with camera denied alone the sum is -1 and the request
        // path runs.
        if((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) + ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))+ ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            //Camera, Storage or Audio permission has not been granted.
            // Provide an additional rationale to the user if the permission was not granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {

                //prompt the user once explanation has been shown
                Snackbar.make(findViewById(android.R.id.content), R.string.label_permissions,
                            Snackbar.LENGTH_INDEFINITE).setAction("ENABLE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request is sent only when the user taps ENABLE on the indefinite
                        // snackbar; onRequestPermissionsResult takes no action for code 0x1f4.
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO},0x1f4);

                    }
                }).show();


            } else {

                // With no rationale to show, the same three permissions go straight to the system
                // dialog under the same code.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO},0x1f4);
            }
        }

    }


    public void rateApp(){

        // The market: URI is built from this app's own package name, so the store page always
        // matches the installed package.
        Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        rate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(rate);
    }

    public void shareApp(){

        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The shared text is the sharesub_text string, a space, then this package's Google Play
        // page address; the chooser lets the user pick the target app.
        share.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.sharesub_text)+" "+"https://play.google.com/store/apps/details?id=" + getPackageName());

        startActivity(Intent.createChooser(share, "How do you want to share?"));
    }

    public boolean checkOverlayPermission(){
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // if minimum sdk is less than 23, check api level before using required features

            if (!Settings.canDrawOverlays(this)) {
                result = false;
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // A false result means the overlay settings screen was opened. The caller in
                // onCheckedChanged then toggles the service once that screen returns.
                startActivityForResult(myIntent, 0x1f5);
            }
        }

        // True below API 23, where drawing overlays needs no runtime grant, and when the grant is
        // already held; the caller then toggles at once.
        return result;
    }

    /**
     * The state is saved first so onResume can restore the toggle. Switching off also asks
     * NotificationService to remove its notification and stops TorchHelperService.
     */
    public void toggleService(){
        //start and stop service
        if(serviceToggle.isChecked()){
            //start service
            AppPrefs.setState(this,true);
            Intent i = new Intent(this, WhistleHelperService.class);
            i.setAction("com.dravilix.whistlephonefinder.action.start");
            startService(i);

        }else{
            //remove service

            AppPrefs.setState(this,false);

                Intent i = new Intent(this, WhistleHelperService.class);
                i.setAction("com.dravilix.whistlephonefinder.action.stop");
                startService(i);

                Intent inotification = new Intent(this, NotificationService.class);
                inotification.setAction("com.dravilix.whistlephonefinder.action.removenotification");

                startService(inotification);

                // The torch service is stopped by its class alone, while the other two services
                // get an action string through startService.
                Intent iflash = new Intent(this, TorchHelperService.class);
                stopService(iflash);

        }

    }


    @Override
    public void onBackPressed() {
        // When an exit ad is ready it is shown instead of calling super.onBackPressed, so that
        // back press does not close the activity.
        if (AdManager.isExitAdReady(getApplication()))
        {
            AdManager.showExitAd(this);
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageButton buttonShare = (ImageButton) findViewById(R.id.imageButtonShare);
        ImageButton buttonRate = (ImageButton) findViewById(R.id.imageButtonRate);
        ImageButton buttonSettings = (ImageButton) findViewById(R.id.imageButtonSettings);
        // Kept as a field because onResume changes its visibility.
        testButton = (Button) findViewById(R.id.buttonTestService);
        serviceToggle = (ToggleButton) findViewById(R.id.toggleButtonService);

        buttonShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openSettings();
            }
        });

        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rateApp();
            }
        });

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(MainActivity.this, TestActivity.class);
                startActivity(i);
            }
        });


        // This also fires when onResume calls setChecked with a state different from the current
        // one, which re-runs the permission check and toggleService. Switching on without the
        // overlay permission waits for the overlay settings screen to return.
        serviceToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    if (!isChecked || checkOverlayPermission())
                        toggleService();


            }

        });


        // Runs on each creation, so a recreated activity asks again for any permission that is
        // still not granted.
        requestPermissions();

        AdManager.init(getApplication());

        LinearLayout bottomView = (LinearLayout) findViewById(R.id.adViewBottom);
        Integer[] drawableIds = {R.drawable.calldetail,R.drawable.screenrecorder,R.drawable.callringtone,R.drawable.emojikeyboard,R.drawable.fullscreen,R.drawable.photolock,R.drawable.cutpaste,R.drawable.pinkkey,R.drawable.slideshow,R.drawable.waterfall};
        CrossPromo.show(getApplication(), bottomView, 6, adIds, adTitles, adPackages, drawableIds);

    }



    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay settings screen answers here, and its 0x1f5 is handled with the permissions.
        onRequestPermissionsResult(requestCode, new String[0], new int[0]);
    }

    /**
     * Code 0x1f5 arrives from onActivityResult with empty arrays, which are never read here; 0x1f4
     * from the runtime request needs no action, and other codes fall through.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case 0x1f5:

                // Each branch calls toggleService, which starts or stops the service from the
                // toggle's current checked state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // if minimum sdk is less than 23, check api level before using required features

                    if (Settings.canDrawOverlays(this)) {

                         toggleService();
                    }else{

                        toggleService();
                    }
                }else{

                    toggleService();
                }

                break;

            case 0x1f4:

                break;
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Restores the toggle from the state toggleService saved.
        serviceToggle.setChecked(AppPrefs.getState(this));

        // TestActivity sets the test flag once the user confirms its whistle test; from then on
        // the test button stays hidden.
        if(AppPrefs.getTest(this)){
            testButton.setVisibility(View.GONE);
        }else{
            testButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


}
