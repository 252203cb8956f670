package com.nordatra.uspectrumx;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.nordatra.ios.ui.ViewControllerActivity;
import com.nordatra.rd.uspectrumpar.R;
import com.nordatra.uspectrumx.MKModule.FileIO.SPMFile;
import com.nordatra.uspectrumx.bluetooth.BluetoothController;
import com.nordatra.uspectrumx.bluetooth.TelnetController;
import com.nordatra.uspectrumx.screen.BasicScreen;
import com.nordatra.uspectrumx.screen.BasicSelectorScreen;
import com.nordatra.uspectrumx.screen.BrowserScreen;
import com.nordatra.uspectrumx.screen.CieScreen;
import com.nordatra.uspectrumx.screen.CriScreen;
import com.nordatra.uspectrumx.screen.FlickerSettingScreen;
import com.nordatra.uspectrumx.screen.FrequencyScreen;
import com.nordatra.uspectrumx.screen.IntegrationModeScreen;
import com.nordatra.uspectrumx.screen.LobbyScreen;
import com.nordatra.uspectrumx.screen.PpfdSpectrumScreen;
import com.nordatra.uspectrumx.screen.SettingScreen;
import com.nordatra.uspectrumx.screen.SpectrumScreen;
import com.nordatra.uspectrumx.screen.TM30Screen;
import com.nordatra.uspectrumx.screen.TM30Screen2;
import com.nordatra.uspectrumx.screen.module.DeviceConfig;
import com.nordatra.uspectrumx.screen.module.DialogManager;
import com.nordatra.uspectrumx.screen.module.MeasureMode;
import com.nordatra.uspectrumx.screen.module.SelectorFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;

/**
 * The main screen: a toolbar over the container where the navigator shows the lobby and the
 * measurement screens. Holds the measurement file, the settings, the two device links and one
 * instance of each screen.
 */
public class MainActivity extends ViewControllerActivity {
    private Toolbar toolbar;
    private String pathDataDir;
    private String pathDataFlkDir;
    private String pathTmpDir;
    private DeviceConfig userConfig;
    private SPMFile spmFile;
    private SelectorFile specSelectorFile;
    private SelectorFile flkSelectorFile;
    private BluetoothController btService;
    private TelnetController spmTelnet;

    private LobbyScreen scnBase;
    private BrowserScreen scnBrowser;
    private SettingScreen scnSetting;
    private SpectrumScreen scnSpectrum;
    private PpfdSpectrumScreen scnPpfdSpectrum;
    private CieScreen scnCie1931;
    private CieScreen scnCie1976;
    private CriScreen scnCri;
    private TM30Screen scnTm30;
    private TM30Screen2 scnTm30Ces;
    private FrequencyScreen scnFrequency;
    private BasicScreen scnBasic;
    private BasicScreen scnFlicker;
    private BasicSelectorScreen scnBasicSelector;
    private BasicSelectorScreen scnFlickerSelector;
    private IntegrationModeScreen scnIntegrationMode;
    private FlickerSettingScreen scnFlickerSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator().pop(true);
            }
        });
        // The toolbar's device button: a tap offers the device list, a long press opens the device control screen.
        View device = findViewById(R.id.toolbarRightButton);
        device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = userConfig.getValue(DeviceConfig.ConfigKey.ConnectDeviceAddress);
                String message = MeasureConfig.connectionType == MeasureConfig.ConnectionType.WIFI ? "Measures over the meter's Wi-Fi."
                        : "null".equals(address) ? "No Selected Device." : userConfig.getValue(DeviceConfig.ConfigKey.ConnectDeviceName) + " : " + address;
                DialogManager.Companion.showMessageWithContext(MainActivity.this, "Device", message, MainActivity.this, getFragmentManager());
            }
        });
        device.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(MainActivity.this, DeviceControlActivity.class));
                return true;
            }
        });
        setContainer(findViewById(R.id.container));

        pathDataDir = folder("Spectrum");
        pathDataFlkDir = folder("Flicker");
        pathTmpDir = folder("tmp");
        copyReferenceSpectra();
        userConfig = new DeviceConfig(new File(getFilesDir(), "config.json").getPath());
        spmFile = new SPMFile(this);
        specSelectorFile = new SelectorFile(new File(getFilesDir(), "selector_spectrum.txt").getPath(), SelectorFile.SelectorFileType.Spectrum);
        flkSelectorFile = new SelectorFile(new File(getFilesDir(), "selector_flicker.txt").getPath(), SelectorFile.SelectorFileType.Flicker);
        btService = new BluetoothController(this);
        spmTelnet = new TelnetController(this);

        scnBase = new LobbyScreen(this);
        scnBrowser = new BrowserScreen(this);
        scnSetting = new SettingScreen(this);
        scnSpectrum = new SpectrumScreen(this);
        scnPpfdSpectrum = new PpfdSpectrumScreen(this);
        scnCie1931 = new CieScreen(this);
        scnCie1976 = new CieScreen(this);
        scnCie1976.graphCIE.setCIE1931(false);
        scnCri = new CriScreen(this);
        scnTm30 = new TM30Screen(this);
        scnTm30Ces = new TM30Screen2(this);
        scnFrequency = new FrequencyScreen(this);
        scnBasic = new BasicScreen(this, MeasureMode.Spectrometer);
        scnFlicker = new BasicScreen(this, MeasureMode.Flicker);
        scnBasicSelector = new BasicSelectorScreen(this, MeasureMode.Spectrometer);
        scnFlickerSelector = new BasicSelectorScreen(this, MeasureMode.Flicker);
        scnIntegrationMode = new IntegrationModeScreen(this);
        scnFlickerSetting = new FlickerSettingScreen(this);

        setRootViewController(scnBase);
    }

    private String folder(String name) {
        File dir = new File(getFilesDir(), name);
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * The reference spectra that the PPFD screen draws ship as assets and are read from the data
     * folder, one value per nm from 350 nm.
     */
    private void copyReferenceSpectra() {
        try {
            for (String name : getAssets().list("reference")) {
                File file = new File(pathDataDir, name);
                if (!file.exists()) {
                    try (InputStream in = getAssets().open("reference/" + name)) {
                        FilesKt.writeBytes(file, ByteStreamsKt.readBytes(in));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The root screen's title is the app's name; a pushed screen shows its own. */
    public void setToolbarText(String title, String subtitle) {
        toolbar.setTitle(getNavigator().getViewControllers().size() <= 1 ? getString(R.string.app_name) : title);
        toolbar.setSubtitle(subtitle);
    }

    /**
     * 0: the root screen, no way back; 1 and 2: a pushed screen, the navigation icon pops it.
     */
    public void applyToolbarStyle(int style) {
        if (style == 0) {
            toolbar.setNavigationIcon(null);
        } else {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        }
    }

    public String getPathDataDir() { return pathDataDir; }
    public String getPathDataFlkDir() { return pathDataFlkDir; }
    public String getPathTmpDir() { return pathTmpDir; }
    public DeviceConfig getUserConfig() { return userConfig; }
    public SPMFile getSpmFile() { return spmFile; }
    public SelectorFile getSpecSelectorFile() { return specSelectorFile; }
    public SelectorFile getFlkSelectorFile() { return flkSelectorFile; }
    public BluetoothController getBtService() { return btService; }
    public TelnetController getSpmTelnet() { return spmTelnet; }
    public LobbyScreen getScnBase() { return scnBase; }
    public BrowserScreen getScnBrowser() { return scnBrowser; }
    public SettingScreen getScnSetting() { return scnSetting; }
    public SpectrumScreen getScnSpectrum() { return scnSpectrum; }
    public PpfdSpectrumScreen getScnPpfdSpectrum() { return scnPpfdSpectrum; }
    public CieScreen getScnCie1931() { return scnCie1931; }
    public CieScreen getScnCie1976() { return scnCie1976; }
    public CriScreen getScnCri() { return scnCri; }
    public TM30Screen getScnTm30() { return scnTm30; }
    public TM30Screen2 getScnTm30Ces() { return scnTm30Ces; }
    public FrequencyScreen getScnFrequency() { return scnFrequency; }
    public BasicScreen getScnBasic() { return scnBasic; }
    public BasicScreen getScnFlicker() { return scnFlicker; }
    public BasicSelectorScreen getScnBasicSelector() { return scnBasicSelector; }
    public BasicSelectorScreen getScnFlickerSelector() { return scnFlickerSelector; }
    public IntegrationModeScreen getScnIntegrationMode() { return scnIntegrationMode; }
    public FlickerSettingScreen getScnFlickerSetting() { return scnFlickerSetting; }
}
