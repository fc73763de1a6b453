/*
 * Onboarding runs as a chain of full-screen dialogs, each showing one variant: web, gps, sd,
 * cloud, auto or review. A step's button sets that step's flag in SplashActivity.myOptions, saves,
 * and opens a new RightsFragment for the next variant. A static reference tracks the newest
 * instance, so creating the next dialog dismisses the visible previous one. Without a variant
 * argument, the first step whose flag is still false is chosen. When the activity carries the
 * "setup" extra, as OptionsFragment's relaunch does, the auto step starts ServiceGPS and closes
 * the dialog instead of opening review.
 */
package ru.eltero.android;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.judemanutd.autostarter.AutoStartPermissionHelper;

public class RightsFragment extends DialogFragment {
    /**
     * Newest created instance; each new instance replaces it in onCreate.
     */
    public static RightsFragment rightsFragment;
    /**
     * Argument key under which newInstance stores the variant.
     */
    private static final String VARIANT = "variant";
    private String variant = "";
    private TextView textTitle, textContent, textPermission, textSettings;
    private ImageView image;
    private Button buttonNext;
    FragmentManager fm;
    Fragment fragment;
    /**
     * Number of relevant permissions found granted when the view was built: the gps step needs 3
     * and the sd step 1. It is counted once per instance, so a grant made later is seen only by a
     * newly created fragment.
     */
    private int existPermissions = 0;

    /**
     * The variant travels in the arguments bundle, so a fragment recreated by the system gets the
     * same step back.
     */
    public static RightsFragment newInstance(String variant) {
        RightsFragment rightsFragment = new RightsFragment();
        Bundle args = new Bundle();
        args.putString(VARIANT, variant);
        rightsFragment.setArguments(args);
        return rightsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a previous dialog that is currently visible is dismissed; afterwards this instance
        // becomes the tracked one.
        if (rightsFragment != null && rightsFragment.isVisible()) {
           rightsFragment.dismiss();
        }
        rightsFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rights, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetch arguments from bundle
        variant = getArguments().getString(VARIANT, "");

        image = view.findViewById(R.id.image);
        textTitle = view.findViewById(R.id.textTitle);
        textContent = view.findViewById(R.id.textContent);
        textPermission = view.findViewById(R.id.textPermission);
        textSettings = view.findViewById(R.id.textSettings);
        // Underlined so the text reads as a link.
        textSettings.setPaintFlags(textSettings.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { // to open Settings
                    // Opens this app's details page in system settings; if no activity handles the
                    // intent, the tap does nothing.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }

            }
        });

        buttonNext = view.findViewById(R.id.buttonNext);

        // Steps are checked in fixed order: with web and gps done but sd not, the variant becomes
        // "sd". With all six flags true it stays empty, no branch below matches, and only the
        // window setup at the end runs.
        if (variant.length() == 0) {
            if (!SplashActivity.myOptions.settingsStartWeb)     variant = "web";
            else if (!SplashActivity.myOptions.settingsStartGps)   variant = "gps";
            else if (!SplashActivity.myOptions.settingsStartSd) variant = "sd";
            else if (!SplashActivity.myOptions.settingsStartCloud) variant = "cloud";
            else if (!SplashActivity.myOptions.settingsStartAuto)  variant = "auto";
            else if (!SplashActivity.myOptions.settingsStartReview)  variant = "review";

        }

        // Reset so the count reflects only this build of the view.
        existPermissions = 0;
        // Kept for the click handlers; some handlers call
        // getActivity().getSupportFragmentManager() instead, which returns this same manager for
        // the same activity.
        fm = getActivity().getSupportFragmentManager();

        if (variant.equals("web")) {
            image.setImageResource(R.drawable.ic_launcher_web);

            textTitle.setText(R.string.start_title_web);
            // The text is rendered from HTML, and the movement method makes its links respond to
            // taps.
            textContent.setText(Functions.spannedHtml(getString(R.string.start_text_web)));
            textContent.setMovementMethod(LinkMovementMethod.getInstance());

            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SplashActivity.myOptions.settingsStartWeb = true;
                    SplashActivity.myOptions.saveSettings();
                    // The new dialog's onCreate dismisses this one because it is visible, so only
                    // one step is on screen.
                    newInstance("gps").show(fm, "fragment_rights");
                }
            });

        }
        else if (variant.equals("gps")) {
            // 0 is PERMISSION_GRANTED. Each granted location permission adds one. Below API 29
            // background location comes with the foreground pair, so it counts as granted.
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)          existPermissions++;
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) existPermissions++;
            if (android.os.Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) existPermissions++;

            // The permission note and the settings link appear only when all three location
            // permissions count as granted.
            if (existPermissions >= 3) {
                textPermission.setVisibility(View.VISIBLE);
                textSettings.setVisibility(View.VISIBLE);
            }

            image.setImageResource(R.drawable.ic_launcher_gps);

            textTitle.setText(R.string.start_title_gps);
            textContent.setText(R.string.start_text_gps);

            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With all three granted the step completes. Otherwise the tap requests
                    // permissions and stays on this dialog; since the count is fixed per instance,
                    // only a new instance can advance after a grant.
                    if (existPermissions == 3) {
                        SplashActivity.myOptions.settingsStartGps = true;
                        SplashActivity.myOptions.saveSettings();
                        newInstance("sd").show(getActivity().getSupportFragmentManager(), "fragment_rights");
                    }
                    else {
                    // Up to API 29 background location is requested together with the foreground
                    // pair. Above that only the foreground pair is requested here, under a
                    // separate request code that keeps the two results apart.
                    if (android.os.Build.VERSION.SDK_INT <= 29) ActivityCompat.requestPermissions(getActivity(), new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, SplashActivity.PERMISSION_REQUEST_CODE_GPS);
                    else ActivityCompat.requestPermissions(getActivity(), new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                                                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, SplashActivity.PERMISSION_REQUEST_CODE_GPS_FOREGROUND);
                    }
                }
            });

        }
        else if (variant.equals("sd")) {
            if (Build.VERSION.SDK_INT >= 33 || ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)  existPermissions++;

            // Storage counts as done when the single write permission is granted. From API 33
            // that permission is never granted and the app's own folders need none, so it counts.
            if (existPermissions == 1) {
                textPermission.setVisibility(View.VISIBLE);
                textSettings.setVisibility(View.VISIBLE);
            }

            image.setImageResource(R.drawable.ic_launcher_sd);
            textTitle.setText(R.string.start_title_sd);
            textContent.setText(R.string.start_text_sd);

            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Advances only with the write permission counted; otherwise the tap requests
                    // it and the dialog stays.
                    if (existPermissions == 1) {
                        SplashActivity.myOptions.settingsStartSd = true;
                        SplashActivity.myOptions.saveSettings();
                        newInstance("cloud").show(getActivity().getSupportFragmentManager(), "fragment_rights");
                    }
                    else ActivityCompat.requestPermissions(getActivity(), new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, SplashActivity.PERMISSION_REQUEST_CODE_SD);
                }
            });

        }
        else if (variant.equals("cloud")) {
            // Below API 24 this step shows nothing of its own: it marks itself done and opens the
            // auto step at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                image.setImageResource(R.drawable.ic_launcher_cloud);
                textTitle.setText(R.string.start_title_cloud);
                textContent.setText(R.string.start_text_cloud);
                buttonNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SplashActivity.myOptions.settingsStartCloud = true;
                        SplashActivity.myOptions.saveSettings();
                        // The next dialog is opened before the settings screen, so it is waiting
                        // when the user returns.
                        newInstance("auto").show(fm, "fragment_rights");

                        try { // to open Settings
                            // Opens the background-data restriction settings for this package; a
                            // device without that screen just skips it.
                            Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {}
                    }
                });
            }
            else {
                SplashActivity.myOptions.settingsStartCloud = true;
                SplashActivity.myOptions.saveSettings();
                newInstance("auto").show(fm, "fragment_rights");
            }
        }
        else if (variant.equals("auto")) {
            image.setImageResource(R.drawable.ic_launcher_start);
            textTitle.setText(R.string.start_title_start);

            // The library helper reports whether the device offers an autostart setting; the
            // result picks the text and is reused by the click handler.
            AutoStartPermissionHelper autoStartPermissionHelper = AutoStartPermissionHelper.Companion.getInstance();
            boolean autoStartEnable = autoStartPermissionHelper.isAutoStartPermissionAvailable(getContext(), true);

            String s = getString(R.string.start_text_start);
            if (autoStartEnable) s = getString(R.string.start_text_start_auto);

            // Extra text is appended for one manufacturer, matched case-insensitively.
            if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER))
                s += getString(R.string.start_text_start_xiaomi);

            textContent.setText(s);

            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SplashActivity.myOptions.settingsStartAuto = true;
                    SplashActivity.myOptions.saveSettings();

                    // In setup mode review is skipped, so this step ends the chain.
                    if (!getActivity().getIntent().getBooleanExtra("setup", false)) newInstance("review").show(fm, "fragment_rights");


                    if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
                        try { // to open Settings
                            Intent intent = new Intent();
                            // Explicit component of a manufacturer power-management screen; when
                            // it is missing the exception is ignored.
                            intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity");
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {}
                    }

                    if (autoStartEnable) {
                        AutoStartPermissionHelper autoStartPermissionHelper = AutoStartPermissionHelper.Companion.getInstance();
                        // Asks the library to open the device's autostart setting; this happens
                        // only when the check above reported one.
                        autoStartPermissionHelper.getAutoStartPermission(getContext(), true, true);
                    }

                    if (getActivity().getIntent().getBooleanExtra("setup", false)) {
                        Intent i = new Intent(getActivity(), ServiceGPS.class);
                        // From API 26 the service is started through startForegroundService; older
                        // versions use startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  getActivity().startForegroundService(i);
                        else getActivity().startService(i);

                        // Cancelling runs the cancel listener below, which in setup mode marks the
                        // GPS step done instead of finishing the activity.
                        getDialog().cancel();
                    }

                }
            });

        }
        else if (variant.equals("review")) {
            image.setImageResource(R.drawable.ic_launcher_review);
            textTitle.setText(R.string.start_title_review);
            textContent.setText(getString(R.string.mess_installed));
            // Replaces the button label for this final step.
            buttonNext.setText(R.string.dialog_start);
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SplashActivity.myOptions.settingsStartReview = true;
                    SplashActivity.myOptions.saveSettings();

                    // Starts ServiceGPS only when myStarted is false; the dialog itself stays
                    // open.
                    if (!ServiceGPS.myStarted) {
                        Intent i = new Intent(getActivity(), ServiceGPS.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            getActivity().startForegroundService(i);
                        else getActivity().startService(i);
                    }
                }
            });
        }

        // Every variant gets a full-screen window with the soft keyboard requested visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Covers cancellation by back press and by the auto step. A normal launch closes the
        // activity, while a setup launch keeps it and sets settingsStartGps through
        // ServiceGPS.myOptions, a different holder from SplashActivity.myOptions.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                if (!getActivity().getIntent().getBooleanExtra("setup", false))    getActivity().finish();
                else {
                    ServiceGPS.myOptions.settingsStartGps = true;
                    ServiceGPS.myOptions.saveSettings();
                }
            }
        });

    }


}
