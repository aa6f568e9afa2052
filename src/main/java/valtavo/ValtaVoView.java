package valtavo;

import torvalia.ASCPSocket;
import torvalia.ASCPSocketInputEvent;
import torvalia.ASCPSocketInputListener;
import torvalia.AmbeIO;
import torvalia.AudioConfig;
import torvalia.AudioInput;
import torvalia.AudioInputEvent;
import torvalia.AudioInputListener;
import torvalia.AudioOutput;

import dstar.DStarGWDatagram;
import dstar.DStarGWNameService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The application's main frame.
 */
public class ValtaVoView extends FrameView implements ASCPSocketInputListener, AudioInputListener
{
    static final int VALTAVO_RECORD_PACKET_DELAY = 30;
    private static final int VALTAVO_PLAYBACK_PACKET_DELAY = 30;
    private static final int VALTAVO_MODE_AUDIOLOOPBACKONLY = 1;
    private static final int VALTAVO_MODE_AMBEAUDIOLOOPBACK = 2;
    private static final int VALTAVO_MODE_RECORD = 4;
    private static final int VALTAVO_MODE_PLAYBACK = 8;
    private static final int VALTAVO_MODE_RECORDTOFILE = 16;
    private static final int VALTAVO_MODE_PLAYBACKFROMFILE = 32;
    private static final int VALTAVO_MODE_CONNECTTOHOST = 64;
    private static final int VALTAVO_MODE_LISTENTOPORT = 128;
    private static final int VALTAVO_MODE_CONNECTTOGATEWAY = 256;
    private int valtaVoMode = VALTAVO_MODE_AUDIOLOOPBACKONLY;
    private static final String DSTARGW_CLIENT_PORT = "20001";
    private static final int VALTAVO_CLIENT_CONNECT_TIMEOUT = 200;
    private static final int LOGIN_STATUS_UNKNOWN = 0;
    private static final int LOGIN_STATUS_WAITING = 1;
    private static final int LOGIN_STATUS_FAILED = 2;
    private static final int LOGIN_STATUS_READONLY = 3;
    private static final int LOGIN_STATUS_READWRITE = 4;
    private static volatile int loginStatus = LOGIN_STATUS_UNKNOWN;
    private static final byte DONGLE_EXTRAINFO_OS_NDX = 0;
    private static final byte DONGLE_EXTRAINFO_OSVER_NDX = 1;
    private static final byte DONGLE_EXTRAINFO_ARCH_NDX = 2;
    private static final byte DONGLE_EXTRAINFO_JVM_NDX = 3;
    boolean valtaVoRunning = false;
    private boolean valtaVoDongleOpen = false;
    private boolean showFTDIID = false;
    private String ambeHostName = null;
    private String ambePort = null;
    private String appVersion = null;
    private String bootFirmwareVersion = null;
    private String appFirmwareVersion = null;
    private String dongleName = null;
    private String dongleSerialNumber = null;
    static final int AUDIO_IO_SIZE = 3200;
    static final int AUDIO_BUFFER_SIZE = 32000;
    static final int AUDIO_FRAME_SIZE = 320;
    private String operatingSystem = null;
    private String operatingSystemArch = null;
    private String dvDeviceName = null;
    AudioInput audioInput = null;
    AudioOutput audioOutput = null;
    private byte ambecompframe[] = null;
    private byte ambeuncompframe[] = null;
    byte ambestartframe[] = null;
    private byte ambestopframe[] = null;
    private byte ambezeroframe[] = null;
    private byte audioinbuffer[] = null;
    private byte audiooutbuffer[] = null;
    private byte silencebuffer[] = null;
    private Object audioInSyncObject = null;
    private Object audioOutSyncObject = null;
    ASCPSocket ascpSocket = null;
    ASCPSocket ambeIOSocket = null;
    private int socketInputPacketCount = 0;
    private java.util.Vector<byte[]> audiorecordvector = null;
    java.util.Vector<byte[]> audioinbuffervector = null;
    java.util.Vector<byte[]> audiooutbuffervector = null;
    java.util.Vector<byte[]> clientinputvector = null;
    java.util.Vector<ASCPSocketInputEvent> fromAmbeVector = null;
    java.util.Vector<byte[]> toAmbeVector = null;
    java.util.Vector<AudioInputEvent> fromAudioVector = null;
    java.util.Vector<byte[]> toAudioVector = null;
    Vector<Mixer> sourceMixers = null;
    Vector<Mixer> targetMixers = null;
    Mixer targetMixer = null;
    Mixer sourceMixer = null;
    TreeMap<String,String> gwTreeMap = null;
    TreeMap<String,String> snTreeMap = null;
    private byte[] dongleExtraInfo = null;
    boolean gwPTTTransmitting = false;
    boolean gwPTTTransmitEnding = false;
    private long lastPlaybackTime = 0;
    int fromambecompressedcount = 0;
    int fromambeuncompressedcount = 0;
    int toambecompressedcount = 0;
    int toambeuncompressedcount = 0;
    int fromaudiocount = 0;
    int toaudiocount = 0;
    long lasttime = 0;
    int targettoambecompressedcount = 3000;
    private int targettoambeuncompressedcount = 3000;
    private int audiorecordindex = 0;
    private int audiorecordcount = 0;
    int audiooutdelta = 0;
    int socketsentcount = 0;
    private byte voicedataseq = 0;
    int recordpacketdelay = VALTAVO_RECORD_PACKET_DELAY;
    private int playbackpacketdelay = VALTAVO_PLAYBACK_PACKET_DELAY;
    int gwTransmitEndDelay = 40;
    boolean startRequested = false;
    private boolean stopRequested = false;
    private String recplayfilename = null;
    private File recplayfile = null;
    private RandomAccessFile recplayrafile = null;
    String remotehost = null;
    String remoteport = null;
    boolean waitingOnConnection = false;
    private Thread connectionThread = null;
    private DStarGWDatagram dstarGWDatagramCallHeader = null;
    private DStarGWDatagram dstarGWDatagramVoiceData = null;
    private DStarGWDatagram dstarGWDatagram = null;
    private String jFileChooserCWD = null;
    private byte[] currentPlaybackStreamID = null;
    private byte currentPlaybackSequenceNum = 0;
    private byte lastPlaybackStreamSeq = (byte) -1;
    Color defaultButtonSelectColor = null;
    private java.util.prefs.Preferences prefs = null;
    private String defaultMYCALL = null;
    private String defaultGWCALL = null;
    private String defaultGWMODULE = null;
    private String defaultTARGETMIXER = null;
    private String defaultSOURCEMIXER = null;
    boolean defaultPTTLOCKED = false;
    private byte[] valtavoMagic = null;

    public ValtaVoView(SingleFrameApplication app) {
        super(app);

        appVersion = "1.05";
        bootFirmwareVersion = "";
        appFirmwareVersion = "";
        dongleName = "";
        dongleSerialNumber = "";

        ambecompframe = new byte[] { 0x32, (byte) 0xa0, (byte) 0xec, 0x13, 0, 0,
            0x30, 0x10, 0, 0x40, 0, 0, 0, 0, 0x48, 0,
            0, 0, 0, 0, 0, 0, (byte) 0xff, 0, 0x20, (byte) 0xf0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0 };
        ambezeroframe = new byte[ambecompframe.length];
        System.arraycopy(ambecompframe, 0, ambezeroframe, 0, ambecompframe.length);
        ambeuncompframe = new byte[AmbeIO.AMBE_UNCOMP_FRAME_SIZE+2];
        ambeuncompframe[0] = 0x42;
        ambeuncompframe[1] = (byte) 0x81;
        ambestartframe = new byte[] { 5, 0, 24, 0, 1 };
        ambestopframe = new byte[] { 5, 0, 24, 0, 0 };

        audioInSyncObject = new Object();
        audioOutSyncObject = new Object();

        audiorecordvector = new Vector<byte[]>();
        audioinbuffervector = new Vector<byte[]>();
        audiooutbuffervector = new Vector<byte[]>();
        clientinputvector = new Vector<byte[]>();

        audiooutdelta = 0;

        toAmbeVector = new Vector<byte[]>();
        fromAmbeVector = new Vector<ASCPSocketInputEvent>();
        toAudioVector = new Vector<byte[]>();
        fromAudioVector = new Vector<AudioInputEvent>();
        silencebuffer = new byte[AUDIO_FRAME_SIZE];
        for (int i=0; i<AUDIO_FRAME_SIZE; i++) silencebuffer[i] = 0;

        dstarGWDatagramCallHeader = new DStarGWDatagram(DStarGWDatagram.TYPE_HEADER);
        dstarGWDatagramVoiceData = new DStarGWDatagram(DStarGWDatagram.TYPE_VOICE);
        dstarGWDatagram = new DStarGWDatagram();

        valtavoMagic = new byte[] { 0x44, 0x56, 0x54, 0x4f, 0x4f, 0x4c };

        ascpSocket = new ASCPSocket(ASCPSocketInputEvent.SOURCE_TYPE_CLIENT_SERVER);
        ascpSocket.addASCPSocketInputListener(this);

        ambeIOSocket = new ASCPSocket(ASCPSocketInputEvent.SOURCE_TYPE_AMBE);
        ambeIOSocket.addASCPSocketInputListener(this);

        currentPlaybackStreamID = new byte[2];
        currentPlaybackStreamID[0] = 0;
        currentPlaybackStreamID[1] = 0;

        prefs = java.util.prefs.Preferences.userNodeForPackage(this.getClass());
        defaultMYCALL = prefs.get("mycall", "");
        defaultGWCALL = prefs.get("gwcall", "");
        defaultGWMODULE = prefs.get("gwmodule", "");
        defaultTARGETMIXER = prefs.get("targetmixer", "");
        defaultSOURCEMIXER = prefs.get("sourcemixer", "");

        String locked = prefs.get("pttlocked", "N");
        defaultPTTLOCKED = locked.equals("Y");

        dongleExtraInfo = new byte[] { 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20 };

        startProcessThread();

        initComponents();

        jLabel21.setText("      ");
        jLabel23.setText("      ");
        jLabel25.setText("      ");
        jLabel27.setText("      ");

        jComboBox3.removeAllItems();

        snTreeMap = new TreeMap<String,String>();
        operatingSystem = System.getProperty("os.name");
        operatingSystemArch = System.getProperty("os.arch");

        dongleExtraInfo[DONGLE_EXTRAINFO_ARCH_NDX] = (byte) 'I';

        {
            System.out.println("ValtaVo Version " + appVersion);
            if (operatingSystem != null)
            {
                System.out.println("Operating System " + operatingSystem);
                System.out.println("Operating System version " + System.getProperty("os.version"));
                if (operatingSystemArch != null)
                    System.out.println("Architecture " + operatingSystemArch);
                else
                    System.out.println("Architecture UNKNOWN");
                System.out.println("");
                System.out.println("java version " + System.getProperty("java.version"));
                System.out.println("java vendor " + System.getProperty("java.vendor"));
                System.out.println("java vm.specification.version " + System.getProperty("java.vm.specification.version"));
                System.out.println("java vm.specification.vendor " + System.getProperty("java.vm.specification.vendor"));
                System.out.println("java vm.specification.name " + System.getProperty("java.vm.specification.name"));
                System.out.println("java vm.version " + System.getProperty("java.vm.version"));
                System.out.println("java vm.vendor " + System.getProperty("java.vm.vendor"));
                System.out.println("java vm.name " + System.getProperty("java.vm.name"));
                System.out.println("java specification.version " + System.getProperty("java.specification.version"));
                System.out.println("java specification.vendor " + System.getProperty("java.specification.vendor"));
                System.out.println("java specification.name " + System.getProperty("java.specification.name"));
                System.out.println("");

                String jspecversion = System.getProperty("java.specification.version");
                if (jspecversion != null && jspecversion.length() > 0)
                    dongleExtraInfo[DONGLE_EXTRAINFO_JVM_NDX] = (byte) jspecversion.charAt(jspecversion.length()-1);
                if ("Mac".equals(operatingSystem.substring(0, 3)))
                {
                    dongleExtraInfo[DONGLE_EXTRAINFO_OS_NDX] = (byte) 'M'; // for MacOS/Darwin
                    if ("ppc".equals(operatingSystemArch))
                        dongleExtraInfo[DONGLE_EXTRAINFO_ARCH_NDX] = (byte) 'P'; // for PowerPC based hardware
                    File devdir = new File("/dev");
                    String[] filist = devdir.list();
                    int i;
                    TreeSet<String> tset = new TreeSet<String>();
                    for (i = 0; i < filist.length; i++)
                    {
                        if (filist[i].indexOf("cu.usbserial-") == 0)
                            tset.add(filist[i]);
                    }
                    Iterator<String> it = tset.iterator();
                    while (it.hasNext())
                    {
                        String portname = it.next();
                        String ssn = portname.substring(13);
                        jComboBox3.addItem("/dev/" + portname);
                        snTreeMap.put("/dev/" + portname, ssn);
                    }
                }
                else if ("Linux".equals(operatingSystem.substring(0, 5)))
                {
                    dongleExtraInfo[DONGLE_EXTRAINFO_OS_NDX] = (byte) 'L'; // for Linux
                    File devdir = new File("/sys/bus/usb-serial/drivers/ftdi_sio");
                    String[] filist = devdir.list();
                    int i;
                    File serfile = null;
                    int serialsfound = 0;
                    for (i = 0; filist != null && i < filist.length; i++)
                    {
                        if (filist[i].indexOf("ttyUSB") == 0)
                        {
                            jComboBox3.addItem("/dev/" + filist[i]);
                            serfile = new File(devdir, filist[i] + "/../serial");
                            // the serial file location depends on the sysfs layout, so try each known location
                            if (serfile == null || !serfile.exists())
                            {
                                serfile = new File(devdir, filist[i] + "/../../serial");
                                if (serfile == null || !serfile.exists())
                                {
                                    serfile = new File(devdir, filist[i] + "/../../../serial");
                                }
                            }
                            if (serfile == null || !serfile.exists())
                                System.out.println("cannot find serial");
                            else
                            {
                                serialsfound++;
                                try
                                {
                                    FileInputStream fis = new FileInputStream(serfile);
                                    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                                    String ssn = null;
                                    String portname = null;
                                    if ((ssn=br.readLine()) != null)
                                    {
                                        snTreeMap.put("/dev/" + filist[i], ssn);
                                    }
                                    fis.close();
                                }
                                catch (Exception e)
                                {
                                    System.out.println("Cannot open/read usb serial device " + serfile.getAbsolutePath());
                                }
                            }
                        }
                    }
                    System.out.printf("Found %d com ports\n", serialsfound);
                    if (snTreeMap.size() == 0)
                        System.out.println("No com port s/n found");
                }
                else if ("Windows".equals(operatingSystem.substring(0, 7)))
                {
                    dongleExtraInfo[DONGLE_EXTRAINFO_OS_NDX] = (byte) 'W'; // for Windows

                    int i;
                    int ndx = -1;
                    int dotdlen = "USB\\Vid_0403&Pid_6001\\".length();

                    if ("Windows XP".equals(operatingSystem))
                        dongleExtraInfo[DONGLE_EXTRAINFO_OSVER_NDX] = (byte) 'X'; // XP
                    else if ("Windows Vista".equals(operatingSystem))
                        dongleExtraInfo[DONGLE_EXTRAINFO_OSVER_NDX] = (byte) 'V'; // Vista
                    try
                    {
                        String regcmd = "reg.exe query HKLM\\HARDWARE\\DEVICEMAP\\SERIALCOMM";
                        Process p1 = Runtime.getRuntime().exec(regcmd);
                        InputStream is = p1.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line = null;
                        String portname = null;
                        ndx = -1;
                        while ((line = br.readLine()) != null)
                        {
                            if (line.indexOf("\\Device\\VCP") >= 0 && (ndx = line.indexOf("COM")) >= 0)
                            {
                                portname = line.substring(ndx);
                                jComboBox3.addItem(portname);
                                System.out.println("Found an FTDI serial device on " + portname);
                            }
                        }
                        p1.destroy();
                        regcmd = "reg.exe query HKLM\\SYSTEM\\CurrentControlSet\\Services\\FTDIBUS\\Enum";
                        Process p2 = Runtime.getRuntime().exec(regcmd); // map FTDI serial numbers to com ports
                        InputStream is2 = p2.getInputStream();
                        BufferedReader br2 = new BufferedReader(new InputStreamReader(is2));
                        String serialnum = null;
                        int serialsfound = 0;
                        while ((line = br2.readLine()) != null)
                        {
                            if (line.indexOf("REG_SZ") >= 0 &&
                                    ((ndx=line.indexOf("USB\\Vid_0403&Pid_6001\\")) >=0 || (ndx=line.indexOf("USB\\VID_0403&PID_6001\\")) >= 0))
                            {
                                serialnum = line.substring(ndx+dotdlen);
                                serialsfound++;
                                regcmd = "reg.exe query HKLM\\SYSTEM\\CurrentControlSet\\Enum\\FTDIBUS\\VID_0403+PID_6001+" + serialnum + "A\\0000 /v FriendlyName";
                                Process p3 = Runtime.getRuntime().exec(regcmd);
                                InputStream is3 = p3.getInputStream();
                                BufferedReader br3 = new BufferedReader(new InputStreamReader(is3));
                                String line3 = null;
                                ndx = -1;
                                int ndx2 = -1;
                                while ((line3 = br3.readLine()) != null)
                                {
                                    // expected output:
                                    // HKEY_LOCAL_MACHINE\SYSTEM\CurrentControlSet\Enum\FTDIBUS\VID_0403+PID_6001+00000000A\0000
                                    //     FriendlyName    REG_SZ    USB Serial Converter (COM4)
                                    if (line3.indexOf("FriendlyName") >= 0 && (ndx=line3.indexOf("COM")) >= 0)
                                    {
                                        ndx2 = line3.indexOf(")");
                                        portname = line3.substring(ndx, ndx2);
                                        for (i=jComboBox3.getItemCount()-1; i>= 0; i--)
                                            if (((String)jComboBox3.getItemAt(i)).equals(portname))
                                                snTreeMap.put(portname, serialnum);
                                        break;
                                    }
                                }
                                p3.destroy();
                            }
                        }
                        p2.destroy();
                        System.out.printf("Found %d com ports\n", serialsfound);
                    }
                    catch (Exception e)
                    {
                        System.out.println("reg exec error >" + e.getMessage());
                    }
                    if (jComboBox3.getItemCount() == 0) // fall back to a fixed list of com ports
                    {
                        for (i = 1; i <= 31; i++)
                            jComboBox3.addItem("COM" + Integer.toString(i));
                    }
                    if (snTreeMap.size() == 0)
                        System.out.println("No com port s/n found");
                    System.out.println("");
                }
            }
        }

        sourceMixers = new Vector<Mixer>();
        targetMixers = new Vector<Mixer>();
        Mixer mixer = null;
        Mixer.Info mixerinfo = null;
        AudioConfig.getMixers(targetMixers, sourceMixers);
        int selected = 0;
        String mixername = "";

        //for target mixers (input lines)
        System.out.println("Searching for audio input devices");
        jComboBox1.removeAllItems();
        for (int i=0; i<targetMixers.size(); i++)
        {
            mixer = targetMixers.elementAt(i);
            mixerinfo = mixer.getMixerInfo();
            mixername = mixerinfo.getName();
            if (i == 0) targetMixer = mixer;
            if (defaultTARGETMIXER.length() > 0 && defaultTARGETMIXER.equals(mixername)) {
                targetMixer = mixer;
                selected = i;
            }
            jComboBox1.addItem(mixername);
            System.out.printf("target mixer %d description (%s) added\n", i, mixerinfo.getDescription());
            System.out.printf("target mixer %d name (%s) added\n", i, mixerinfo.getName());
            System.out.printf("target mixer %d vendor (%s) added\n", i, mixerinfo.getVendor());
            System.out.printf("target mixer %d version (%s) added\n", i, mixerinfo.getVersion());
        }
        if (targetMixers.size() > 0)
            jComboBox1.setSelectedIndex(selected);

        Mixer jsaemixer = null;
        Mixer zeromixer = null;
        int jsaeindex = -1;
        boolean founddefault = false;

        //for source mixers (output lines)
        System.out.println("Searching for audio output devices");
        selected = 0;
        jComboBox2.removeAllItems();
        for (int i=0; i<sourceMixers.size(); i++)
        {
            mixer = sourceMixers.elementAt(i);
            mixerinfo = mixer.getMixerInfo();
            if (i == 0) sourceMixer = mixer;
            if (defaultSOURCEMIXER.length() > 0 && defaultSOURCEMIXER.equals(mixerinfo.getName())) {
                sourceMixer = mixer;
                selected = i;
                founddefault = true;
            }
            else if ("Java Sound Audio Engine".equals(mixerinfo.getName())) {jsaemixer = mixer; jsaeindex = i;}
            jComboBox2.addItem(mixerinfo.getName());
            System.out.printf("source mixer %d description (%s) added\n", i, mixerinfo.getDescription());
            System.out.printf("source mixer %d name (%s) added\n", i, mixerinfo.getName());
            System.out.printf("source mixer %d vendor (%s) added\n", i, mixerinfo.getVendor());
            System.out.printf("source mixer %d version (%s) added\n", i, mixerinfo.getVersion());
        }
        if (founddefault == false && jsaemixer != null)
        {
            sourceMixer = jsaemixer;
            selected = jsaeindex;
        }
        if (sourceMixers.size() > 0)
            jComboBox2.setSelectedIndex(selected);
        System.out.println("Finished searching for audio devices");
        System.out.println("");

        try
        {
            if (audioInput == null)
                if (targetMixer != null)
                    audioInput = new AudioInput(targetMixer);
                else
                    audioInput = new AudioInput();
        }
        catch (LineUnavailableException e)
        {
            statusMessageLabel.setText("Audio input device error");
            System.out.println("Audio input device error " + e.getMessage());
            targetMixer = null;
        }
        if (targetMixer == null)
        {
            try
            {
                audioInput = new AudioInput();
            }
            catch (LineUnavailableException e)
            {
                statusMessageLabel.setText("Audio input device error");
                System.out.println("Audio input device error " + e.getMessage());
                try {Thread.sleep(4000);} catch (InterruptedException e2) {}
                System.exit(1);
            }
            prefs.remove("targetmixer"); // we could not create input line with selected mixer
        }

        try
        {
            if (audioOutput == null)
                if (sourceMixer != null)
                    audioOutput = new AudioOutput(sourceMixer);
                else
                    audioOutput = new AudioOutput();
        }
        catch (LineUnavailableException e)
        {
            statusMessageLabel.setText("Audio output device error");
            System.out.println("Audio output device error " + e.getMessage());
            sourceMixer = null;
        }
        if (sourceMixer == null)
        {
            try
            {
                audioOutput = new AudioOutput();
            }
            catch (LineUnavailableException e)
            {
                statusMessageLabel.setText("Audio output device error");
                System.out.println("Audio output device error " + e.getMessage());
                try {Thread.sleep(2000);} catch (InterruptedException e2) {}
                System.exit(1);
            }
            prefs.remove("sourcemixer"); // we could not create output line with selected mixer
        }

        audioInput.addAudioInputListener(this);

        jComboBox4.removeAllItems();
        jComboBox5.removeAllItems();

        defaultButtonSelectColor = UIManager.getColor("Button.select"); // save button select color
        jButton4.addChangeListener(rxtxButtonChangeListener);
        gwPTTTransmitting = false;
    }

    public void cleanPrefs()
    {
        prefs = java.util.prefs.Preferences.userNodeForPackage(this.getClass());

        prefs.remove("mycall");
        prefs.remove("gwcall");
        prefs.remove("gwmodule");
        prefs.remove("targetmixer");
        prefs.remove("sourcemixer");
        prefs.remove("pttlocked");

        defaultMYCALL = "";
        defaultGWCALL = "";
        defaultGWMODULE = "";
        defaultTARGETMIXER = "";
        defaultSOURCEMIXER = "";
        defaultPTTLOCKED = false;
    }

    public void showFTDI()
    {
        showFTDIID = true;
    }

    private class DoNothing extends Task<Void, Void>
    {
        DoNothing()
        {
            super(ValtaVoApp.getApplication());
        }

        @Override
            protected Void doInBackground() throws InterruptedException
            {
                for (int i = 0; i < 10; i++)
                {
                    setMessage("Working... [" + i + "]");
                    Thread.sleep(150); // Pretend to do something useful.
                    setProgress(i, 0, 9);
                }

                Thread.sleep(150); // Pretend to be done.
                return null;
            }

        @Override
            protected void succeeded(Void ignored)
            {
                setMessage("Done");
            }

        @Override
            protected void cancelled()
            {
                setMessage("Canceled");
            }
    }

    @Action
    public void showAboutBox(ActionEvent e)
    {
        if (aboutBox == null)
        {
            JFrame mainFrame = ValtaVoApp.getApplication().getMainFrame();
            aboutBox = new ValtaVoAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        ValtaVoApp.getApplication().show(aboutBox);
    }

    @Action
    public void openCloseDongle(ActionEvent e)
    {
        jLabel4.setText("");
        jLabel6.setText("");
        jLabel8.setText("");
        jLabel10.setText("");
        if ("Close".equals(jButton2.getText()))
        {
            jButton2.setText("Open");
            adjustUIState();
            if (jCheckBox1.isSelected() == false)
            {
                ambeIOSocket.shutdownServer();
                System.out.println("Device " + ambeHostName + ":" + ambePort + " shutdown");
            }
            else
            {
                // remote host: just disconnect from the dongle server
                ambeIOSocket.disconnect();
            }
            statusMessageLabel.setText("Device " + ambeHostName + ":" + ambePort + " closed");
            System.out.println("Device " + ambeHostName + ":" + ambePort + " closed");
            valtaVoDongleOpen = false;
            return;
        }

        if (showFTDIID == true)
        {
            Set<String> keyset = snTreeMap.keySet();
            Iterator<String> it = keyset.iterator();
            String portname = null;
            while (it.hasNext())
            {
                portname = it.next();
                System.out.println("com port " + portname + " s/n " + snTreeMap.get(portname));
            }
        }

        if (jCheckBox1.isSelected() == true)
        {
            ambeHostName = jTextField1.getText();
            if (ambeHostName == null || ambeHostName.length() == 0)
            {
                statusMessageLabel.setText("Invalid Host");
                return;
            }
            ambePort = jTextField6.getText();
            if (ambePort == null || ambePort.length() == 0)
            {
                statusMessageLabel.setText("Invalid Port");
                return;
            }
        }
        else
        {
            ambeHostName = "localhost";
            ambePort = "20002";
            ambeIOSocket.shutdownServer(ambeHostName, Integer.parseInt(ambePort));
            try { Thread.sleep(500); } catch (InterruptedException f) {}
            String exesuffix = "";
            if ("Mac".equals(operatingSystem.substring(0, 3)))
            {
                if ("ppc".equals(operatingSystemArch))
                    exesuffix = "pmac";
                else
                    exesuffix = "imac";
            }
            else if ("Linux".equals(operatingSystem.substring(0, 5)))
                exesuffix = "lnx";
            else if ("Windows".equals(operatingSystem.substring(0, 7)))
                exesuffix = "exe";
            else
            {
                statusMessageLabel.setText("Unknown operating system");
                System.out.println("rt.exec unknown o/s " + operatingSystem);
                return;
            }
            String cmd = String.format("ascpseriald.%1$s %2$s 20002", exesuffix, (String) jComboBox3.getSelectedItem());
            Runtime rt = Runtime.getRuntime();
            Process proc = null;
            int retval = -1;
            try
            {
                proc = rt.exec(cmd);
            }
            catch (IOException f)
            {
                statusMessageLabel.setText("Cannot find ascpseriald" + exesuffix);
                System.out.println("rt.exec failed " + f.getMessage());
                return;
            }
            try
            {
                retval = proc.waitFor();
            }
            catch (InterruptedException f)
            {
                statusMessageLabel.setText("Cannot start ascpseriald" + exesuffix);
                System.out.println("rt.exec waitFor failed " + f.getMessage());
                return;
            }
            if (retval != 0)
            {
                statusMessageLabel.setText("Ambe server failed");
                System.out.printf("rt.exec failed retVal %d\n", retval);
                return;
            }
            try { Thread.sleep(500); } catch (InterruptedException f) {}
        }

        // disable device open/close ui
        if (jCheckBox1.isSelected() == true)
        {
            jTextField1.setEnabled(false);
            jTextField6.setEnabled(false);
        }
        jCheckBox1.setEnabled(false);
        jButton2.setEnabled(false);

        statusMessageLabel.setText("Opening device " + ambeHostName + ":" + ambePort);

        ambeIOSocket.connect(ambeHostName, ambePort);

        for (int i=6; i>0; i--)
        {
            if (ambeIOSocket.getMode() == ASCPSocket.MODE_CLIENT) break;
            try { Thread.sleep(500); } catch (InterruptedException f) {}
        }
        if (ambeIOSocket.getMode() != ASCPSocket.MODE_CLIENT)
        {
            // re-enable device open/close ui
            if (jCheckBox1.isSelected() == true)
            {
                jTextField1.setEnabled(true);
                jTextField6.setEnabled(true);
            }
            jCheckBox1.setEnabled(true);
            jButton2.setEnabled(true);
            statusMessageLabel.setText("Cannot open device " + ambeHostName + ":" + ambePort);
            return;
        }

        // queue initial control packets for the dongle
        byte[] buf4a = new byte[]{0x04, 0x20, 0x01, 0x00};
        toAmbeVector.add(buf4a);
        byte[] buf4b = new byte[]{0x04, 0x20, 0x02, 0x00};
        toAmbeVector.add(buf4b);
        byte[] buf5a = new byte[]{0x05, 0x20, 0x04, 0x00, 0x00};
        toAmbeVector.add(buf5a);
        byte[] buf5b = new byte[]{0x05, 0x20, 0x04, 0x00, 0x01};
        toAmbeVector.add(buf5b);

        jComboBox4.removeAllItems();
        jComboBox4.addItem("A");
        jComboBox4.addItem("B");
        jComboBox4.addItem("C");
        jComboBox4.addItem("*");

        jButton2.setText("Close");
        valtaVoDongleOpen = true;
        adjustUIState();
        statusMessageLabel.setText("Device " + ambeHostName + ":" + ambePort + " open");
        try { Thread.sleep(200); } catch (InterruptedException f) {}
        getGatewayInfo((String)jComboBox3.getSelectedItem());
    }

    @Action
    public void remoteHostAction(ActionEvent e)
    {
        if (jCheckBox1.isSelected() == true)
        {
            statusMessageLabel.setText("Connect to dongle on Remote Host");
        }
        else
        {
            statusMessageLabel.setText("Connect to local dongle device");
        }
        adjustUIState();
    }

    @Action
    public void radioAction(ActionEvent e)
    {
        statusMessageLabel.setText(e.getActionCommand());
        adjustUIState();
    }

    public void adjustUIState()
    {
        if ("Stop".equals(jButton1.getText())) // while running, most ui elements are disabled
        {
            jRadioButton1.setEnabled(false);
            jRadioButton2.setEnabled(false);
            jRadioButton3.setEnabled(false);
            jRadioButton4.setEnabled(false);
            jRadioButton5.setEnabled(false);
            jRadioButton6.setEnabled(false);
            jRadioButton7.setEnabled(false);
            jRadioButton8.setEnabled(false);
            jRadioButton9.setEnabled(false);
            jTextField1.setEnabled(false);
            jTextField2.setEnabled(false);
            jTextField3.setEnabled(false);
            jTextField4.setEnabled(false);
            jTextField5.setEnabled(false);
            jTextField6.setEnabled(false);
            jTextField9.setEnabled(false);
            jPasswordField1.setEnabled(false);
            jLabel2.setEnabled(false);
            jLabel11.setEnabled(false);
            jLabel12.setEnabled(false);
            jLabel13.setEnabled(false);
            jLabel17.setEnabled(false);
            jLabel18.setEnabled(false);
            jLabel19.setEnabled(false);
            if (jRadioButton9.isSelected() == true)
            {
                jLabel20.setEnabled(true);
                jLabel21.setEnabled(true);
                jLabel22.setEnabled(true);
                jLabel23.setEnabled(true);
                jLabel24.setEnabled(true);
                jLabel25.setEnabled(true);
                jLabel26.setEnabled(true);
                jLabel27.setEnabled(true);
            }
            else
            {
                jLabel20.setEnabled(false);
                jLabel21.setEnabled(false);
                jLabel22.setEnabled(false);
                jLabel23.setEnabled(false);
                jLabel24.setEnabled(false);
                jLabel25.setEnabled(false);
                jLabel26.setEnabled(false);
                jLabel27.setEnabled(false);
            }
            jButton2.setEnabled(false);
            jButton3.setEnabled(false);
            jButton4.setEnabled(false);
            jCheckBox2.setEnabled(false);
            jComboBox1.setEnabled(false);
            jComboBox2.setEnabled(false);
            jComboBox3.setEnabled(false);
            if (jRadioButton9.isSelected() == true)
                jComboBox4.setEnabled(true);
            else
                jComboBox4.setEnabled(false);
            jComboBox5.setEnabled(false);
            jCheckBox1.setEnabled(false);
        }
        else // is dongle open?
        {
            jRadioButton1.setEnabled(true);
            jComboBox1.setEnabled(true);
            jComboBox2.setEnabled(true);
            jButton4.setEnabled(false);
            jCheckBox2.setEnabled(false);
            if ("Open".equals(jButton2.getText())) // dongle not open
            {
                if (jCheckBox1.isSelected() == true)
                {
                    jTextField1.setEnabled(true);
                    jTextField6.setEnabled(true);
                    jComboBox3.setEnabled(false);
                }
                else
                {
                    jTextField1.setEnabled(false);
                    jTextField6.setEnabled(false);
                    jComboBox3.setEnabled(true);
                }
                jRadioButton2.setEnabled(false);
                jRadioButton3.setEnabled(false);
                jRadioButton4.setEnabled(false);
                jRadioButton5.setEnabled(false);
                jRadioButton6.setEnabled(false);
                jRadioButton7.setEnabled(false);
                jRadioButton8.setEnabled(false);
                jRadioButton9.setEnabled(false);
                jTextField2.setEnabled(false);
                jTextField3.setEnabled(false);
                jTextField4.setEnabled(false);
                jTextField5.setEnabled(false);
                jTextField9.setEnabled(false);
                jPasswordField1.setEnabled(false);
                jComboBox4.setEnabled(false);
                jComboBox5.setEnabled(false);
                jLabel11.setEnabled(false);
                jLabel12.setEnabled(false);
                jLabel13.setEnabled(false);
                jLabel17.setEnabled(false);
                jLabel18.setEnabled(false);
                jLabel19.setEnabled(false);
                jLabel20.setEnabled(false);
                jLabel21.setEnabled(false);
                jLabel22.setEnabled(false);
                jLabel23.setEnabled(false);
                jLabel24.setEnabled(false);
                jLabel25.setEnabled(false);
                jLabel26.setEnabled(false);
                jLabel27.setEnabled(false);
                jButton2.setEnabled(true);
                jButton3.setEnabled(false);
                jCheckBox1.setEnabled(true);
            }
            else if ("Close".equals(jButton2.getText())) // dongle is open, start button enabled
            {
                jTextField1.setEnabled(false);
                jTextField2.setEnabled(false);
                jTextField3.setEnabled(false);
                jTextField4.setEnabled(false);
                jTextField5.setEnabled(false);
                jTextField6.setEnabled(false);
                jTextField9.setEnabled(false);
                jPasswordField1.setEnabled(false);
                jRadioButton2.setEnabled(true);
                jRadioButton3.setEnabled(true);
                jRadioButton4.setEnabled(true);
                jRadioButton5.setEnabled(true);
                jRadioButton6.setEnabled(true);
                jRadioButton7.setEnabled(true);
                jRadioButton8.setEnabled(true);
                jRadioButton9.setEnabled(true);
                jButton2.setEnabled(true);
                jButton3.setEnabled(false);
                jComboBox3.setEnabled(false);
                jComboBox4.setEnabled(false);
                jComboBox5.setEnabled(false);
                jCheckBox1.setEnabled(false);
                jLabel12.setEnabled(false);
                jLabel13.setEnabled(false);
                jLabel17.setEnabled(false);
                jLabel18.setEnabled(false);
                jLabel19.setEnabled(false);
                jLabel20.setEnabled(false);
                jLabel21.setEnabled(false);
                jLabel22.setEnabled(false);
                jLabel23.setEnabled(false);
                jLabel24.setEnabled(false);
                jLabel25.setEnabled(false);
                jLabel26.setEnabled(false);
                jLabel27.setEnabled(false);
                if (jRadioButton1.isSelected() == true)
                    valtaVoMode = VALTAVO_MODE_AUDIOLOOPBACKONLY;
                else if (jRadioButton2.isSelected() == true)
                    valtaVoMode = VALTAVO_MODE_AMBEAUDIOLOOPBACK;
                else if (jRadioButton3.isSelected() == true)
                    valtaVoMode = VALTAVO_MODE_RECORD;
                else if (jRadioButton4.isSelected() == true)
                    valtaVoMode = VALTAVO_MODE_PLAYBACK;
                else if (jRadioButton5.isSelected() == true)
                {
                    valtaVoMode = VALTAVO_MODE_RECORDTOFILE;
                    jTextField2.setEnabled(true);
                    jButton3.setEnabled(true);
                }
                else if (jRadioButton6.isSelected() == true)
                {
                    valtaVoMode = VALTAVO_MODE_PLAYBACKFROMFILE;
                    jTextField2.setEnabled(true);
                    jButton3.setEnabled(true);
                }
                else if (jRadioButton7.isSelected() == true)
                {
                    valtaVoMode = VALTAVO_MODE_CONNECTTOHOST;
                    jTextField3.setEnabled(true);
                    jTextField4.setEnabled(true);
                    jLabel12.setEnabled(true);
                }
                else if (jRadioButton8.isSelected() == true)
                {
                    valtaVoMode = VALTAVO_MODE_LISTENTOPORT;
                    jTextField5.setEnabled(true);
                    jLabel13.setEnabled(true);
                }
                else if (jRadioButton9.isSelected() == true)
                {
                    valtaVoMode = VALTAVO_MODE_CONNECTTOGATEWAY;
                    jLabel17.setEnabled(true);
                    jLabel18.setEnabled(true);
                    jLabel19.setEnabled(true);
                    jLabel20.setEnabled(true);
                    jLabel21.setEnabled(true);
                    jLabel22.setEnabled(true);
                    jLabel23.setEnabled(true);
                    jLabel24.setEnabled(true);
                    jLabel25.setEnabled(true);
                    jLabel26.setEnabled(true);
                    jLabel27.setEnabled(true);
                    jTextField9.setEnabled(true);
                    jPasswordField1.setEnabled(true);
                    jComboBox4.setEnabled(true);
                    jComboBox5.setEnabled(true);
                }
                else
                    System.out.println("Unknown selection");
            }
            else
                System.out.println("Unknown device state");
        }
    }

    @Action
    public void comboBoxAction(ActionEvent e)
    {
        String item = null;
        String description = null;
        if (e.getSource() == jComboBox1)
        {
            item = (String) jComboBox1.getSelectedItem();
            if (item == null) return;
            if (targetMixer != null && item.equals(targetMixer.getMixerInfo().getName()) == true)
                return;
            defaultTARGETMIXER = item;
            prefs.put("targetmixer", defaultTARGETMIXER);
            System.out.println("put targetmixer->" + defaultTARGETMIXER);
            for (int i=0; i<targetMixers.size(); i++)
            {
                Mixer mixer = targetMixers.elementAt(i);
                Mixer.Info mixerinfo = mixer.getMixerInfo();
                description = mixerinfo.getName();
                if (item.equals(description) == true)
                {
                    AudioInput tmpAudioInput = null;
                    if (audioInput != null)
                        audioInput.removeAudioInputListener(this);
                    try {
                        audioInput.close();
                        tmpAudioInput = new AudioInput(mixer);
                        if (audioInput != null)
                            audioInput.close();
                        audioInput = tmpAudioInput;
                        targetMixer = mixer;
                    }
                    catch(LineUnavailableException e2) {
                        statusMessageLabel.setText("audio input device unavailable");
                        System.out.println("audio input line unavailable " + e2.getMessage());
                        audioInput.open();
                    }
                    audioInput.addAudioInputListener(this);
                    return;
                }
            }
        }
        else if (e.getSource() == jComboBox2)
        {
            item = (String) jComboBox2.getSelectedItem();
            if (item == null) return;
            if (sourceMixer != null && item.equals(sourceMixer.getMixerInfo().getName()) == true)
                return;
            defaultSOURCEMIXER = item;
            prefs.put("sourcemixer", defaultSOURCEMIXER);
            System.out.println("put sourcemixer->" + defaultSOURCEMIXER);
            for (int i=0; i<sourceMixers.size(); i++)
            {
                Mixer mixer = sourceMixers.elementAt(i);
                Mixer.Info mixerinfo = mixer.getMixerInfo();
                description = mixerinfo.getName();
                if (item.equals(description) == true)
                {
                    AudioOutput tmpAudioOutput = null;
                    try {
                        audioOutput.close();
                        tmpAudioOutput = new AudioOutput(mixer);
                        if (audioOutput != null)
                            audioOutput.close();
                        audioOutput = tmpAudioOutput;
                        sourceMixer = mixer;
                    }
                    catch(LineUnavailableException e2) {
                        statusMessageLabel.setText("audio output device unavailable");
                        System.out.println("audio output line unavailable " + e2.getMessage());
                        audioOutput.open();
                    }
                    return;
                }
            }
        }
        else
            System.out.println("comboBoxAction unknown item " + item);
    }

    @Action
    public void startStopAction(ActionEvent e)
    {
        statusMessageLabel.setText(e.getActionCommand());
        if ("Start".equals(jButton1.getText()))
        {
            // start button pressed
            switch (valtaVoMode)
            {
                case VALTAVO_MODE_AUDIOLOOPBACKONLY:
                    doViewStart();
                    audioInput.start();
                    audioOutput.start();
                    audioOutput.write(silencebuffer, 0, AUDIO_FRAME_SIZE); // prime the output pipe by clearing it out
                    valtaVoRunning = true;
                    break;

                case VALTAVO_MODE_AMBEAUDIOLOOPBACK:
                    doViewStart();
                    audioinbuffervector.clear();
                    audiooutbuffervector.clear();
                    audiooutdelta = 0;
                    audioOutput.write(silencebuffer, 0, AUDIO_FRAME_SIZE); // prime the output pipe by clearing it out
                    audioInput.start();
                    audioOutput.start();
                    toAmbeVector.add(ambestartframe);
                    valtaVoRunning = true;
                    break;

                case VALTAVO_MODE_RECORD:
                    doViewStart();
                    recordpacketdelay = VALTAVO_RECORD_PACKET_DELAY;
                    startRequested = true;
                    stopRequested = false;
                    audioinbuffervector.clear();
                    audiooutbuffervector.clear();
                    audiooutdelta = 0;
                    audiorecordindex = 0;
                    audiorecordvector.clear();
                    audioInput.start();
                    toAmbeVector.add(ambestartframe);
                    valtaVoRunning = true;
                    break;

                case VALTAVO_MODE_PLAYBACK:
                    doViewStart();
                    playbackpacketdelay = VALTAVO_PLAYBACK_PACKET_DELAY;
                    startRequested = true;
                    stopRequested = false;
                    audioinbuffervector.clear();
                    audiooutbuffervector.clear();
                    audiooutdelta = 0;
                    audiorecordindex = 0;
                    audioOutput.write(silencebuffer, 0, AUDIO_FRAME_SIZE); // prime the output pipe by clearing it out
                    audioOutput.start();
                    toAmbeVector.add(ambestartframe);
                    valtaVoRunning = true;
                    break;

                case VALTAVO_MODE_RECORDTOFILE:
                    recplayfilename = jTextField2.getText();
                    if (recplayfilename == null || recplayfilename.length() == 0)
                    {
                        statusMessageLabel.setText("Record file name not specified");
                        System.out.println("Record file name not specified");
                        break;
                    }

                    long len = 0;
                    recplayfile = new File(recplayfilename);

                    if (recplayfile.exists() == false)
                    {
                        try
                        {
                            if (recplayfile.createNewFile() == false)
                            {
                                statusMessageLabel.setText("Record file cannot be created");
                                System.out.println("Record file cannot be created");
                                break;
                            }
                        }
                        catch (java.io.IOException f)
                        {
                            statusMessageLabel.setText("Record file cannot be created");
                            System.out.println("Record file cannot be created " + f.getMessage());
                            break;
                        }
                    }

                    try
                    {
                        recplayrafile = new RandomAccessFile(recplayfile, "rw");
                        recplayrafile.setLength(0);
                    }
                    catch (Exception f)
                    {
                        statusMessageLabel.setText("Record file cannot be opened");
                        System.out.println("Record file cannot be opened " + f.getMessage());
                        recplayfile.delete();
                        recplayfile = null;
                        break;
                    }

                    audiorecordindex = 0;
                    audiorecordcount = 0;
                    try
                    {
                        recplayrafile.write(valtavoMagic); // file magic
                        recplayrafile.writeInt(audiorecordcount); // voice data entries count
                    }
                    catch (java.io.IOException f)
                    {
                        statusMessageLabel.setText("Record file cannot be written");
                        System.out.println("Record file cannot be written " + f.getMessage());
                        try
                        {
                            recplayrafile.close();
                        }
                        catch (java.io.IOException g) {}
                        recplayfile.delete();
                        recplayrafile = null;
                        recplayfile = null;
                        break;
                    }

                    // start recording packets
                    doViewStart();
                    recordpacketdelay = VALTAVO_RECORD_PACKET_DELAY;
                    startRequested = true;
                    stopRequested = false;
                    audioinbuffervector.clear();
                    audiooutbuffervector.clear();
                    audiooutdelta = 0;
                    audioInput.start();
                    toAmbeVector.add(ambestartframe); // get dongle started
                    valtaVoRunning = true;
                    break;

                case VALTAVO_MODE_PLAYBACKFROMFILE:
                    recplayfilename = jTextField2.getText();
                    if (recplayfilename == null || recplayfilename.length() == 0)
                    {
                        statusMessageLabel.setText("Playback file name not specified");
                        System.out.println("Playback file name not specified");
                        break;
                    }
                    recplayfile = new File(recplayfilename);
                    if (recplayfile.exists() == false)
                    {
                        statusMessageLabel.setText("Playback file not found");
                        System.out.println("Playback file not found");
                        break;
                    }
                    len = 0;
                    try
                    {
                        recplayrafile = new RandomAccessFile(recplayfile, "r");
                    }
                    catch (Exception f)
                    {
                        statusMessageLabel.setText("Playback file cannot be opened");
                        System.out.println("Playback file cannot be opened " + f.getMessage());
                        recplayfile = null;
                        break;
                    }
                    try
                    {
                        byte[] tmpbytes = new byte[6];
                        int readcnt = recplayrafile.read(tmpbytes, 0, 6);
                        if (readcnt != 6 ||
                                tmpbytes[0] != valtavoMagic[0] || tmpbytes[1] != valtavoMagic[1] || tmpbytes[2] != valtavoMagic[2] ||
                                tmpbytes[3] != valtavoMagic[3] || tmpbytes[4] != valtavoMagic[4] || tmpbytes[5] != valtavoMagic[5])
                        {
                            statusMessageLabel.setText("Playback file bad magic");
                            System.out.println("Playback file bad magic ");
                            try
                            {
                                recplayrafile.close();
                            }
                            catch (java.io.IOException g) {}
                            recplayrafile = null;
                            recplayfile = null;
                            break;
                        }
                        audiorecordcount = recplayrafile.readInt();
                        len = recplayrafile.length();
                    }
                    catch (java.io.IOException f)
                    {
                        statusMessageLabel.setText("Playback file cannot be read");
                        System.out.println("Playback file cannot be read " + f.getMessage());
                        try
                        {
                            recplayrafile.close();
                        }
                        catch (java.io.IOException g) {}
                        recplayrafile = null;
                        recplayfile = null;
                        break;
                    }
                    // each entry is a 2 byte length plus a 27 byte voice datagram; header is magic, count and call header
                    if (audiorecordcount == 0 || audiorecordcount*(2+DStarGWDatagram.VOICE_LENGTH) + DStarGWDatagram.HEADER_LENGTH + 12 != len)
                    {
                        statusMessageLabel.setText("Playback file invalid");
                        System.out.println("Playback file invalid");
                        System.out.printf("audiorecordcount %1$d szvd %2$d szch %3$d len %4$d calclen %5$d\n",
                                audiorecordcount, DStarGWDatagram.VOICE_LENGTH, DStarGWDatagram.HEADER_LENGTH, len, audiorecordcount*(2+DStarGWDatagram.VOICE_LENGTH) + DStarGWDatagram.HEADER_LENGTH + 12);
                        try
                        {
                            recplayrafile.close();
                        }
                        catch (java.io.IOException g) {}
                        recplayrafile = null;
                        recplayfile = null;
                        break;
                    }

                    audiorecordindex = 0;
                    doViewStart();
                    playbackpacketdelay = VALTAVO_PLAYBACK_PACKET_DELAY;
                    startRequested = true;
                    stopRequested = false;
                    audioinbuffervector.clear();
                    audiooutbuffervector.clear();
                    audiooutdelta = 0;
                    audioOutput.write(silencebuffer, 0, AUDIO_FRAME_SIZE); // prime the output pipe by clearing it out
                    audioOutput.start();
                    toAmbeVector.add(ambestartframe); // get dongle started
                    valtaVoRunning = true;
                    break;

                case VALTAVO_MODE_CONNECTTOHOST:
                case VALTAVO_MODE_CONNECTTOGATEWAY:
                    String hostdescription = "";
                    String callsign = "";
                    String pin = "";
                    jLabel21.setText("");
                    jLabel23.setText("");
                    jLabel25.setText("");
                    jLabel27.setText("");
                    if (valtaVoMode == VALTAVO_MODE_CONNECTTOHOST)
                    {
                        remotehost = jTextField3.getText();
                        if (remotehost == null || remotehost.length() == 0)
                        {
                            statusMessageLabel.setText("Host not specified");
                            System.out.println("Host not specified");
                            break;
                        }
                        remoteport = jTextField4.getText();
                        if (remoteport == null || remoteport.length() == 0)
                        {
                            statusMessageLabel.setText("Port not specified");
                            System.out.println("Port not specified");
                            break;
                        }
                        hostdescription = remotehost + ":" + remoteport;
                    }
                    else
                    {
                        callsign = jTextField9.getText();
                        pin = new String(jPasswordField1.getPassword());
                        if (callsign == null || callsign.length() == 0)
                        {
                            statusMessageLabel.setText("Callsign must be entered");
                            System.out.println("No callsign entered");
                            break;
                        }
                        if (callsign.length() < 3 || callsign.length() > 8)
                        {
                            statusMessageLabel.setText("Valid callsign must be entered");
                            System.out.println("Invalid callsign entered");
                            break;
                        }
                        callsign = callsign.toUpperCase();
                        boolean foundnum = false;
                        int i;
                        for (i = 0; i < callsign.length(); i++)
                        {
                            char c = callsign.charAt(i);
                            if (c >= '0' && c <= '9')
                            {
                                foundnum = true;
                                if (i == 0 || i == 1 || i == 2 || i == 3) // digits are only allowed in the first four positions
                                    continue;
                                break;
                            }
                            else if ((c < 'A' || c > 'Z') && c != ' ')
                                break;
                        }
                        if (i != callsign.length() || foundnum == false)
                        {
                            statusMessageLabel.setText("Valid callsign must be entered");
                            System.out.println("Invalid callsign entered");
                            break;
                        }
                        jTextField9.setText(callsign);
                        prefs.put("mycall", callsign);

                        if (gwTreeMap == null || gwTreeMap.size() == 0)
                        {
                            statusMessageLabel.setText("No Gateways available");
                            System.out.println("No Gateways available");
                            break;
                        }
                        remotehost = gwTreeMap.get((String)jComboBox5.getSelectedItem());
                        remoteport = DSTARGW_CLIENT_PORT; // default valtavo client port
                        if (remotehost == null || remotehost.length() == 0)
                        {
                            statusMessageLabel.setText("Gateway not available");
                            System.out.println("Gateways not available");
                            break;
                        }
                        defaultGWCALL = (String) jComboBox5.getSelectedItem();
                        defaultGWMODULE = (String) jComboBox4.getSelectedItem();
                        defaultPTTLOCKED = jCheckBox2.isSelected();
                        hostdescription = "gateway " + defaultGWCALL;
                        prefs.put("gwcall", defaultGWCALL);
                        prefs.put("gwmodule", defaultGWMODULE);
                        prefs.put("pttlocked", (defaultPTTLOCKED == true ? "Y" : "N"));
                    }

                    ascpSocket.connect(remotehost, remoteport);
                    if (ascpSocket.getMode() != ASCPSocket.MODE_CLIENT &&
                            ascpSocket.getMode() != ASCPSocket.MODE_CLIENT_CONNECTWAIT)
                    {
                        statusMessageLabel.setText("Cannot connect to " + hostdescription);
                        System.out.println("Cannot connect to " + hostdescription);
                        break;
                    }

                    statusMessageLabel.setText("Connecting to " + hostdescription);
                    System.out.println("Connecting to " + hostdescription);
                    doViewStart();
                    int i = 0;
                    while (ascpSocket.getMode() != ASCPSocket.MODE_CLIENT)
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException f) {}
                        i++;
                        if (i == VALTAVO_CLIENT_CONNECT_TIMEOUT)
                        {
                            statusMessageLabel.setText("Timeout connecting to " + hostdescription);
                            System.out.println("Timeout connecting to " + hostdescription);
                            ascpSocket.disconnect();
                            doViewStop();
                            return;
                        }
                    }
                    if (valtaVoMode == VALTAVO_MODE_CONNECTTOGATEWAY)
                    {
                        // send login packet: callsign, pin and dongle serial number, 8 bytes each
                        byte[] buf = new byte[28];
                        buf[0] = 28;
                        buf[1] = (byte) 0xc0;
                        buf[2] = 0x04;
                        buf[3] = 0x00;
                        byte[] callbytes = null;
                        callbytes = callsign.getBytes();
                        for (i=0; i<callbytes.length; i++)
                            buf[i+4] = callbytes[i];
                        for (; i < 8; i++) buf[i+4] = 0x00;
                        byte[] pinbytes = pin.getBytes();
                        for (i=0; i<pinbytes.length && i < 8; i++)
                            buf[i+4+8] = pinbytes[i];
                        for (; i < 8; i++) buf[i+4+8] = 0x00;
                        byte[] snbytes = dongleSerialNumber.getBytes();
                        for (i=0; i<snbytes.length && i < 8; i++)
                            buf[i+4+8+8] = snbytes[i];
                        for (; i < 8; i++) buf[i+4+8+8] = 0x00;
                        loginStatus = LOGIN_STATUS_WAITING;
                        ascpSocket.rawWrite(buf);
                        i = 0;
                        while (loginStatus == LOGIN_STATUS_WAITING)
                        {
                            try
                            {
                                Thread.sleep(10);
                            }
                            catch (InterruptedException f) {}
                            i++;
                            if (i == VALTAVO_CLIENT_CONNECT_TIMEOUT)
                            {
                                statusMessageLabel.setText("Timeout logging into " + hostdescription);
                                System.out.println("Timeout logging into " + hostdescription);
                                ascpSocket.disconnect();
                                doViewStop();
                                return;
                            }
                        }

                        if (loginStatus == LOGIN_STATUS_FAILED)
                        {
                            statusMessageLabel.setText("Login to " + hostdescription + " failed");
                            System.out.println("Login failed to " + hostdescription);
                            ascpSocket.disconnect();
                            doViewStop();
                            return;
                        }
                        else if (loginStatus == LOGIN_STATUS_READONLY || loginStatus == LOGIN_STATUS_READWRITE)
                        {
                            statusMessageLabel.setText("Logged into " + hostdescription);
                            System.out.println("Logged into " + hostdescription);
                            byte[] gwmodbytes = ((String)jComboBox4.getSelectedItem()).getBytes();
                            if (loginStatus == LOGIN_STATUS_READWRITE && gwmodbytes[0] != '*')
                            {
                                jButton4.setEnabled(true);
                                jButton4.setBackground(new Color(204, 255, 204));
                                jCheckBox2.setEnabled(true);
                            }
                            else
                            {
                                jButton4.setEnabled(false);
                                jButton4.setBackground(new Color(204, 204, 204));
                                jCheckBox2.setEnabled(false);
                            }
                        }
                        else
                        {
                            statusMessageLabel.setText("Login to " + hostdescription + " failed");
                            System.out.println("Login status unknown to " + hostdescription);
                            ascpSocket.disconnect();
                            doViewStop();
                            return;
                        }
                    }
                    recordpacketdelay = VALTAVO_RECORD_PACKET_DELAY;
                    startRequested = true;
                    audioinbuffervector.clear();
                    audiooutbuffervector.clear();
                    audiooutdelta = 0;
                    socketsentcount = 0;
                    clientinputvector.clear();
                    audioInput.start();
                    audioOutput.start();
                    valtaVoRunning = true;
                    toAmbeVector.add(ambestartframe);
                    if (valtaVoMode != VALTAVO_MODE_CONNECTTOGATEWAY)
                    {
                        statusMessageLabel.setText("Connected to " + hostdescription);
                        System.out.println("Connected to " + hostdescription);
                    }
                    break;

                case VALTAVO_MODE_LISTENTOPORT:
                    jLabel21.setText("");
                    jLabel23.setText("");
                    jLabel25.setText("");
                    jLabel27.setText("");
                    remoteport = jTextField5.getText();
                    if (remoteport == null || remoteport.length() == 0)
                    {
                        statusMessageLabel.setText("Port not specified");
                        System.out.println("Port not specified");
                        break;
                    }
                    ascpSocket.listen(remoteport);
                    if (ascpSocket.getMode() != ASCPSocket.MODE_SERVER &&
                            ascpSocket.getMode() != ASCPSocket.MODE_SERVER_CONNECTWAIT)
                    {
                        statusMessageLabel.setText("Cannot receive on port " + remoteport);
                        System.out.println("Cannot receive on port " + remoteport);
                        break;
                    }
                    statusMessageLabel.setText("Listening on port " + remoteport);
                    System.out.println("Listening on port " + remoteport);
                    doViewStart();
                    startConnectionWaitThread();
                    break;

                default:
                    break;
            }
        }
        else if ("Stop".equals(jButton1.getText()))
        {
            // stop button pressed
            switch (valtaVoMode)
            {
                case VALTAVO_MODE_AUDIOLOOPBACKONLY:
                    audioOutput.stop();
                    audioInput.stop();
                    doViewStop();
                    valtaVoRunning = false;
                    break;

                case VALTAVO_MODE_AMBEAUDIOLOOPBACK:
                    audioOutput.stop();
                    audioInput.stop();
                    toAmbeVector.add(ambestopframe);
                    doViewStop();
                    valtaVoRunning = false;
                    break;

                case VALTAVO_MODE_RECORD:
                    startRequested = false;
                    stopRequested = true;
                    recordpacketdelay = VALTAVO_RECORD_PACKET_DELAY;
                    statusMessageLabel.setText("Record stopping "+Integer.toString(audiorecordindex-1));
                    break;

                case VALTAVO_MODE_PLAYBACK:
                    startRequested = false;
                    stopRequested = false;
                    audioOutput.stop();
                    toAmbeVector.add(ambestopframe);
                    statusMessageLabel.setText("Playback stopped "+Integer.toString(audiorecordindex-1));
                    doViewStop();
                    valtaVoRunning = false;
                    audiorecordindex = 0;
                    break;

                case VALTAVO_MODE_RECORDTOFILE:
                    startRequested = false;
                    stopRequested = true;
                    recordpacketdelay = VALTAVO_RECORD_PACKET_DELAY;
                    statusMessageLabel.setText("Record to file stopping "+Integer.toString(audiorecordindex-1));
                    System.out.println("Record to file stopping "+Integer.toString(audiorecordindex-1));
                    break;

                case VALTAVO_MODE_PLAYBACKFROMFILE:
                    startRequested = false;
                    stopRequested = false;
                    audioOutput.stop();
                    toAmbeVector.add(ambestopframe);
                    statusMessageLabel.setText("Playback from file stopped "+Integer.toString(audiorecordindex-1));
                    doViewStop();
                    valtaVoRunning = false;
                    audiorecordindex = 0;
                    if (recplayrafile != null) // the file played so far
                    {
                        try
                        {
                            recplayrafile.close();
                        }
                        catch (java.io.IOException g) {}
                        recplayrafile = null;
                    }
                    break;

                case VALTAVO_MODE_CONNECTTOHOST:
                case VALTAVO_MODE_CONNECTTOGATEWAY:
                    toAmbeVector.add(ambestopframe);
                    if (valtaVoMode == VALTAVO_MODE_CONNECTTOGATEWAY)
                    {
                        jButton4.setText("PTT Rx");
                        jButton4.setBackground(new Color(204, 204, 204));
                        gwPTTTransmitting = false;
                    }
                    audioOutput.stop();
                    audioInput.stop();
                    ascpSocket.disconnect();
                    doViewStop();
                    jLabel21.setText("");
                    jLabel23.setText("");
                    jLabel25.setText("");
                    jLabel27.setText("");
                    valtaVoRunning = false;
                    break;

                case VALTAVO_MODE_LISTENTOPORT:
                    ascpSocket.disconnect();
                    if (waitingOnConnection == false)
                    {
                        toAmbeVector.add(ambestopframe);
                        audioOutput.stop();
                        audioInput.stop();
                    }
                    else
                    {
                        waitingOnConnection = false;
                    }
                    doViewStop();
                    valtaVoRunning = false;
                    break;

                default:
                    break;
            }
        }
    }

    public void startConnectionWaitThread()
    {
        waitingOnConnection = true;
        connectionThread = new Thread()
        {
            @Override
            public void run()
            {
                while (waitingOnConnection == true && ascpSocket.getMode() != ASCPSocket.MODE_SERVER &&
                        ascpSocket.getMode() != ASCPSocket.MODE_CLIENT)
                {
                    try {Thread.sleep(1);} catch (InterruptedException f) {}
                }
                if (waitingOnConnection == false)
                    return;
                waitingOnConnection = false;
                if (ascpSocket.getMode() == ASCPSocket.MODE_CLIENT)
                {
                    statusMessageLabel.setText("Connected to " + remotehost + ":" + remoteport);
                    System.out.println("Connected to " + remotehost + ":" + remoteport);
                }
                else if (ascpSocket.getMode() == ASCPSocket.MODE_SERVER)
                {
                    remotehost = ascpSocket.getHostname();
                    statusMessageLabel.setText("Connection from " + remotehost + ":" + remoteport);
                    System.out.println("Connection from " + remotehost + ":" + remoteport);
                }
                else
                {
                    System.out.println("Unknown socket mode listening to port " + remoteport);
                }
                recordpacketdelay = VALTAVO_RECORD_PACKET_DELAY;
                startRequested = true;
                audioinbuffervector.clear();
                audiooutbuffervector.clear();
                audiooutdelta = 0;
                socketsentcount = 0;
                clientinputvector.clear();
                audioInput.start();
                audioOutput.start();
                toAmbeVector.add(ambestartframe);
                valtaVoRunning = true;
            }
        };
        connectionThread.start();
    }

    @Action
    public void PTTAction(ActionEvent e)
    {
        // Ptt button events are handled by the change listener
    }

    @Action
    public void moduleChangeAction(ActionEvent e)
    {
        String gwmod = (String) jComboBox4.getSelectedItem();
        if (loginStatus == LOGIN_STATUS_READWRITE && gwmod != null &&
                gwmod.length() > 0 && gwmod.charAt(0) != '*')
        {
            jButton4.setEnabled(true);
            jButton4.setBackground(new Color(204, 255, 204));
            jCheckBox2.setEnabled(true);
        }
        else
        {
            jButton4.setEnabled(false);
            jButton4.setBackground(new Color(204, 204, 204));
            jCheckBox2.setEnabled(false);
        }
    }

    public void doViewStart()
    {
        jButton1.setText("Stop");
        adjustUIState();
    }

    public void doViewStop()
    {
        jButton1.setText("Start");
        adjustUIState();
    }

    @Action
    public void showFileChooser(ActionEvent e)
    {
        statusMessageLabel.setText(e.getActionCommand());
        JFileChooser chooser = new JFileChooser();
        if (jFileChooserCWD != null)
            chooser.setCurrentDirectory(new File(jFileChooserCWD));

        int returnVal = chooser.showOpenDialog(new JFrame());
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            String filechoosen = chooser.getSelectedFile().getPath();
            jFileChooserCWD = chooser.getCurrentDirectory().getPath();
            System.out.println("JFileChoser: " + filechoosen);
            jTextField2.setText(filechoosen);
            statusMessageLabel.setText("");
        }
    }

    void resetAll()
    {
        audioInput.stop();
        audioOutput.stop();
        try {Thread.sleep(1000);} catch (InterruptedException e) {}
        audioInput.start();
        audioOutput.start();
    }

    void startProcessThread()
    {
        Thread t = new Thread() {
            @Override
            public void run()
            {
                byte[] bytes = null;
                byte[] buf = null;
                long curtime = 0;
                long prio = Thread.currentThread().getPriority();
                ActionEvent e;

                if (prio != 8) Thread.currentThread().setPriority(8);
                boolean processedsomething = false;
                while (true)
                {
                    if ((jButton2 != null) && "Close".equals(jButton2.getText()) && ambeIOSocket.getMode() != ASCPSocket.MODE_CLIENT)
                    {
                        statusMessageLabel.setText("Lost connection to dongle device");
                        if ("Stop".equals(jButton1.getText()))
                        {
                            e = new ActionEvent(this, 0, "Lost connection to dongle device");
                            startStopAction(e);
                        }
                        e = new ActionEvent(this, 0, "Close");
                        openCloseDongle(e);
                    }
                    if (audioInput != null)
                        if ((buf=audioInput.readAudio()) != null)
                            processDataFromAudio(buf);
                    if (ambeIOSocket != null)
                    {
                        ambeIOSocket.readPacket();
                        ambeIOSocket.readPacket();
                    }
                    if (ascpSocket != null)
                        ascpSocket.readPacket();
                    while (fromAmbeVector.size() > 0)
                    {
                        ASCPSocketInputEvent ambeE = fromAmbeVector.remove(0);
                        processDataFromAmbe(ambeE);
                        processedsomething = true;
                    }
                    while (toAmbeVector.size() > 0)
                    {
                        bytes = toAmbeVector.remove(0);
                        ambeIOSocket.write(bytes);
                        if (bytes.length == AmbeIO.AMBE_COMP_FRAME_SIZE) toambecompressedcount++;
                        else if (bytes.length == AmbeIO.AMBE_UNCOMP_FRAME_SIZE+2) toambeuncompressedcount++;
                        else System.out.printf("sending ambe packet len %d\n", bytes.length);
                        processedsomething = true;
                    }
                    if (fromAudioVector.size() > 0)
                    {
                        AudioInputEvent audioE = fromAudioVector.remove(0);
                        processDataFromAudio(audioE);
                        processedsomething = true;
                    }
                    if (toAudioVector.size() > 0)
                    {
                        bytes = toAudioVector.remove(0);
                        audioOutput.write(bytes);
                        toaudiocount++;
                        processedsomething = true;
                    }
                    // short nap between polls
                    try {Thread.sleep(2);} catch (InterruptedException f) {}
                    curtime = System.currentTimeMillis();
                    if (toambecompressedcount >= targettoambecompressedcount)
                    {
                        System.out.printf("facu %d/%d tacu %d/%d ftau %d/%d time %d\n",
                                fromambecompressedcount, fromambeuncompressedcount,
                                toambecompressedcount, toambeuncompressedcount, fromaudiocount, toaudiocount,
                                (int)(curtime-lasttime));
                        lasttime = curtime;
                        targettoambecompressedcount += 3000;
                    }
                }
            }
        };
        t.start();
    }

    void processDataFromAmbe(ASCPSocketInputEvent e)
    {
        byte[] buffer = e.getBuffer();
        byte[] tmpbuffer = null;
        byte[] tmpbytes = null;
        byte[] tmplen = new byte[2];
        short bcount = 0;
        byte btype = 0;
        short firmwareversion = 0;
        String modestr ="";
        byte[] newcompframe = null;
        byte[] newuncompframe = null;

        // byte 0 holds the low 8 bits of the packet length,
        // byte 1 the upper 5 bits of the length and a 3 bit packet type
        // packet types: 0 control, 4 uncompressed audio, 5 compressed audio
        bcount = (short)(((short)buffer[1] & 0x1f) << 8);
        bcount |= (short) buffer[0];
        btype = (byte)((buffer[1] >> 5) & 0x07);

        if (bcount != buffer.length)
        {
            System.out.printf("ignoring bad ambe packet len %d != %d\n", bcount, buffer.length);
            return;
        }
        switch (btype)
        {
            case ASCPSocket.ASCP_CONTROL_ITEM:
                if (buffer.length == 2 && buffer[0] == 0x02 && buffer[1] == 0x00) // Dummy packet
                {
                    System.out.println("ignoring dummy control packet");
                }
                else if (buffer.length > 4 && buffer[2] == 0x01 && buffer[3] == 0x00) // Product ID
                {
                    dongleName = new String(buffer, 4, buffer.length-5);
                    jLabel4.setText(dongleName);
                }
                else if (buffer.length > 4 && buffer[2] == 0x02 && buffer[3] == 0x00) // Serial Number
                {
                    dongleSerialNumber = new String(buffer, 4, buffer.length-5);
                    jLabel8.setText(dongleSerialNumber);
                }
                else if (buffer.length == 7 && buffer[0] == 0x07 && buffer[1] == 0x00 &&
                        buffer[2] == 0x04 && buffer[3] == 0x00) // Version Number
                {
                    if (buffer[4] == 0x00) // Boot
                    {
                        firmwareversion = (short)((short)buffer[6] << 8);
                        firmwareversion |= (short)(buffer[5] & 0xff);
                        bootFirmwareVersion = String.format("%1$d.%2$02d", firmwareversion/100, firmwareversion%100);
                        jLabel6.setText(bootFirmwareVersion);
                    }
                    else if (buffer[4] == 0x01) // Application
                    {
                        firmwareversion = (short)((short)buffer[6] << 8);
                        firmwareversion |= (short)(buffer[5] & 0xff);
                        appFirmwareVersion = String.format("%1$d.%2$02d", firmwareversion/100, firmwareversion%100);
                        jLabel10.setText(appFirmwareVersion);
                    }
                }
                break;

            case ASCPSocket.ASCP_DATA_ITEM_0:
                if (valtaVoRunning == false) break;
                int len = buffer.length-2;
                if (buffer.length != AmbeIO.AMBE_UNCOMP_FRAME_SIZE+2)
                    System.out.println("AmbeIO invalid compressed frame len (" + Integer.toString(buffer.length) + ")");
                fromambeuncompressedcount++;
                if (valtaVoMode != VALTAVO_MODE_RECORD &&
                        valtaVoMode != VALTAVO_MODE_RECORDTOFILE)
                {
                    if ((valtaVoMode == VALTAVO_MODE_PLAYBACK ||
                            valtaVoMode == VALTAVO_MODE_PLAYBACKFROMFILE) && startRequested == true)
                    {
                        if (playbackpacketdelay > 0)
                        {
                            statusMessageLabel.setText("Playback start delay "+Integer.toString(playbackpacketdelay));
                            audiooutbuffervector.add(silencebuffer);
                            playbackpacketdelay--;
                        }
                        else
                        {
                            startRequested = false;
                            tmpbuffer=new byte[AUDIO_FRAME_SIZE];
                            System.arraycopy(buffer, 2, tmpbuffer, 0, AUDIO_FRAME_SIZE);
                            audiooutbuffervector.add(tmpbuffer);
                        }
                    }
                    else
                    {
                        tmpbuffer=new byte[AUDIO_FRAME_SIZE];
                        System.arraycopy(buffer, 2, tmpbuffer, 0, AUDIO_FRAME_SIZE);
                        audiooutbuffervector.add(tmpbuffer);
                    }
                }
                if (valtaVoMode == VALTAVO_MODE_PLAYBACK ||
                        valtaVoMode == VALTAVO_MODE_PLAYBACKFROMFILE)
                {
                    if (audiooutbuffervector.size() > 0)
                    {
                        byte[] buff = audiooutbuffervector.remove(0);
                        if (buff.length != AUDIO_FRAME_SIZE)
                        {
                            System.out.printf("audio output buffer length error %d\n", buff.length);
                            System.exit(1);
                        }
                        audioOutput.write(buff, 0, AUDIO_FRAME_SIZE);
                    }
                    else
                        System.out.println("Playback buffer empty");
                    toAmbeVector.add(ambeuncompframe);
                }
                else
                {
                    // forward all queued input audio to the dongle
                    byte[] buff = null;
                    if (audioinbuffervector.size() > 0)
                        while (audioinbuffervector.size() > 0)
                        {
                            buff = audioinbuffervector.remove(0);
                            newuncompframe=new byte[2+AUDIO_FRAME_SIZE];
                            newuncompframe[0] = ambeuncompframe[0];
                            newuncompframe[1] = ambeuncompframe[1];
                            System.arraycopy(buff, 0, newuncompframe, 2, AUDIO_FRAME_SIZE);
                            toAmbeVector.add(newuncompframe);
                        }
                }
                break;

            case ASCPSocket.ASCP_DATA_ITEM_1:
                if (buffer.length != AmbeIO.AMBE_COMP_FRAME_SIZE)
                {
                    System.out.println("AmbeIO invalid compressed frame len (" + Integer.toString(buffer.length) + ")");
                    break;
                }
                fromambecompressedcount++;

                switch (valtaVoMode)
                {
                    case VALTAVO_MODE_AMBEAUDIOLOOPBACK:
                        if (valtaVoRunning == false) break;
                        newcompframe = new byte[AmbeIO.AMBE_COMP_FRAME_SIZE];
                        System.arraycopy(ambecompframe, 0, newcompframe, 0, AmbeIO.AMBE_COMP_FRAME_SIZE);
                        System.arraycopy(buffer, 26, newcompframe, 26, 9);
                        toAmbeVector.add(newcompframe);
                        break;

                    case VALTAVO_MODE_RECORD:
                    case VALTAVO_MODE_RECORDTOFILE:
                        toAmbeVector.add(ambezeroframe);
                        if (valtaVoRunning == false) break;
                        if (valtaVoMode == VALTAVO_MODE_RECORDTOFILE) modestr = "file "; else modestr = "";
                        if (startRequested == true)
                        {
                            if (recordpacketdelay > 0)
                            {
                                statusMessageLabel.setText("Record "+modestr+"start delay "+Integer.toString(recordpacketdelay));
                                recordpacketdelay--;
                            }
                            else
                                startRequested = false;
                            break;
                        }
                        else if (stopRequested == true)
                        {
                            if (recordpacketdelay == 0)
                            {
                                audioInput.stop();
                                toAmbeVector.add(ambestopframe);
                                if (valtaVoMode == VALTAVO_MODE_RECORDTOFILE)
                                {
                                    try
                                    {
                                        recplayrafile.seek(6);
                                        recplayrafile.writeInt(audiorecordindex);
                                        recplayrafile.close();
                                    }
                                    catch (java.io.IOException f)
                                    {
                                        statusMessageLabel.setText("Record file cannot be written");
                                        System.out.println("Record file cannot be written " + f.getMessage());
                                        try
                                        {
                                            recplayrafile.close();
                                        }
                                        catch (java.io.IOException g) {}
                                        recplayfile.delete();
                                        recplayrafile = null;
                                        recplayfile = null;
                                        doViewStop();
                                        valtaVoRunning = false;
                                        stopRequested = false;
                                        break;
                                    }
                                    statusMessageLabel.setText("Record "+modestr+"stopped "+Integer.toString(audiorecordindex));
                                    System.out.println("Record "+modestr+"stopped "+Integer.toString(audiorecordindex));
                                    recplayrafile = null;
                                    recplayfile = null;
                                    doViewStop();
                                    valtaVoRunning = false;
                                    stopRequested = false;
                                    break;
                                }
                                statusMessageLabel.setText("Record "+modestr+"stopped "+Integer.toString(audiorecordindex));
                                System.out.println("Record "+modestr+"stopped "+Integer.toString(audiorecordindex));
                                doViewStop();
                                valtaVoRunning = false;
                                stopRequested = false;
                                break;
                            }
                            else
                            {
                                statusMessageLabel.setText("Record "+modestr+"stop delay "+Integer.toString(recordpacketdelay));
                                recordpacketdelay--;
                            }
                        }
                        else
                            statusMessageLabel.setText("Recording "+modestr+Integer.toString(audiorecordindex));
                        if (valtaVoMode == VALTAVO_MODE_RECORDTOFILE)
                        {
                            try
                            {
                                if (audiorecordindex == 0)
                                {
                                    tmpbytes = dstarGWDatagramCallHeader.getBytes();
                                    tmplen[0] = (byte) (tmpbytes.length & 0xff);
                                    tmplen[1] = (byte) ((tmpbytes.length >> 8) & 0xff);
                                    recplayrafile.write(tmplen);
                                    recplayrafile.write(tmpbytes);
                                    voicedataseq = 0;
                                }
                                dstarGWDatagramVoiceData.setField(buffer, 1, (byte) 26);
                                dstarGWDatagramVoiceData.setField(voicedataseq, 9);
                                if (stopRequested == true && recordpacketdelay == 0) // last frame gets the 0x55 data pattern
                                {
                                    byte[] databytes = new byte[]{(byte)0x55, (byte)0x55, (byte)0x55};
                                    dstarGWDatagramVoiceData.setField(databytes, 2);
                                }
                                tmpbytes = dstarGWDatagramVoiceData.getBytes();
                                tmplen[0] = (byte) (tmpbytes.length & 0xff);
                                tmplen[1] = (byte) ((tmpbytes.length >> 8) & 0xff);
                                recplayrafile.write(tmplen);
                                recplayrafile.write(tmpbytes);
                                audiorecordindex++;
                                voicedataseq = (byte) ((((voicedataseq & 0x1f) + 1) % 21));
                                if (stopRequested == true && recordpacketdelay == 0)
                                {
                                    // append the end-of-stream frame
                                    voicedataseq |= 0x40;
                                    byte[] voicebytes = new byte[] {0,0,0,0,0,0,0,0,0};
                                    dstarGWDatagramVoiceData.setField(voicebytes, 1);
                                    byte[] databytes = new byte[] {0,0,0};
                                    dstarGWDatagramVoiceData.setField(databytes, 2);
                                    dstarGWDatagramVoiceData.setField(voicedataseq, 9);
                                    tmpbytes = dstarGWDatagramVoiceData.getBytes();
                                    tmplen[0] = (byte) (tmpbytes.length & 0xff);
                                    tmplen[1] = (byte) ((tmpbytes.length >> 8) & 0xff);
                                    recplayrafile.write(tmplen);
                                    recplayrafile.write(tmpbytes);
                                    audiorecordindex++;
                                }
                            }
                            catch (java.io.IOException f)
                            {
                                statusMessageLabel.setText("Record file cannot be written");
                                System.out.println("Record file cannot be written " + f.getMessage());
                                try
                                {
                                    recplayrafile.close();
                                }
                                catch (java.io.IOException g) {}
                                recplayfile.delete();
                                recplayrafile = null;
                                recplayfile = null;
                                doViewStop();
                                valtaVoRunning = false;
                                stopRequested = false;
                                break;
                            }
                        }
                        else
                        {
                            newcompframe = new byte[AmbeIO.AMBE_COMP_FRAME_SIZE];
                            System.arraycopy(ambecompframe, 0, newcompframe, 0, AmbeIO.AMBE_COMP_FRAME_SIZE);
                            System.arraycopy(buffer, 26, newcompframe, 26, 9);
                            audiorecordvector.addElement(newcompframe);
                            audiorecordindex++;
                        }
                        break;

                    case VALTAVO_MODE_PLAYBACK:
                    case VALTAVO_MODE_PLAYBACKFROMFILE:
                        if (valtaVoRunning == false) break;
                        if (valtaVoMode == VALTAVO_MODE_PLAYBACKFROMFILE) modestr = "file "; else modestr = "";
                        if (stopRequested == true && playbackpacketdelay == 0)
                        {
                            audioOutput.stop();
                            toAmbeVector.add(ambestopframe);
                            statusMessageLabel.setText("Playback "+modestr+"stopped "+Integer.toString(audiorecordindex-1));
                            System.out.println("Playback "+modestr+"stopped "+Integer.toString(audiorecordindex-1));
                            if (recplayrafile != null) // the file played to its end
                            {
                                try
                                {
                                    recplayrafile.close();
                                }
                                catch (java.io.IOException g) {}
                                recplayrafile = null;
                            }
                            doViewStop();
                            valtaVoRunning = false;
                            stopRequested = false;
                            audiorecordindex = 0;
                            break;
                        }

                        if (valtaVoMode == VALTAVO_MODE_PLAYBACKFROMFILE)
                        {
                            if (audiorecordindex < audiorecordcount) // more entries to play
                            {
                                if (audiorecordindex == 0) // read the call header first
                                {
                                    try
                                    {
                                        recplayrafile.read(tmplen, 0, 2);
                                        bcount = (short)(((short)tmplen[1]&0xff) << 8);
                                        bcount |= (short) ((short)tmplen[0]&0xff);
                                        if (bcount != 56)
                                            throw new java.io.IOException("Header size error");
                                        tmpbytes = new byte[56];
                                        recplayrafile.read(tmpbytes, 0, bcount);
                                        dstarGWDatagramCallHeader.setBytes(tmpbytes);
                                        if (dstarGWDatagramCallHeader.isValid() == false)
                                            throw new java.io.IOException("Bad CallHeader packet");
                                    }
                                    catch (java.io.IOException f)
                                    {
                                        audioOutput.stop();
                                        toAmbeVector.add(ambestopframe);
                                        statusMessageLabel.setText("Playback file read error "+Integer.toString(audiorecordindex));
                                        System.out.println("Playback file read error "+Integer.toString(audiorecordindex) + " " + f.getMessage());
                                        try
                                        {
                                            recplayrafile.close();
                                        }
                                        catch (java.io.IOException g) {}
                                        recplayrafile = null;
                                        recplayfile = null;
                                        doViewStop();
                                        valtaVoRunning = false;
                                        stopRequested = false;
                                        audiorecordindex = 0;
                                        break;
                                    }
                                }
                                try
                                {
                                    recplayrafile.read(tmplen, 0, 2);
                                    bcount = (short)(((short)tmplen[1]&0xff) << 8);
                                    bcount |= (short) ((short)tmplen[0]&0xff);
                                    if (bcount != 27)
                                        throw new java.io.IOException(String.format("VoiceData size error bcount %1$d expected %2$d\n", bcount, 27));
                                    tmpbytes = new byte[27];
                                    recplayrafile.read(tmpbytes, 0, bcount);
                                    dstarGWDatagramVoiceData.setBytes(tmpbytes);
                                    if (dstarGWDatagramVoiceData.isValid() == false)
                                        throw new java.io.IOException("Bad VoiceData packet");
                                    newcompframe = new byte[AmbeIO.AMBE_COMP_FRAME_SIZE];
                                    System.arraycopy(ambecompframe, 0, newcompframe, 0, AmbeIO.AMBE_COMP_FRAME_SIZE);
                                    dstarGWDatagramVoiceData.getField(newcompframe, 1, 26);
                                    audiorecordindex++;
                                }
                                catch (java.io.IOException f)
                                {
                                    audioOutput.stop();
                                    toAmbeVector.add(ambestopframe);
                                    statusMessageLabel.setText("Playback file read error "+Integer.toString(audiorecordindex));
                                    System.out.println("Playback file read error "+Integer.toString(audiorecordindex) + " " + f.getMessage());
                                    try
                                    {
                                        recplayrafile.close();
                                    }
                                    catch (java.io.IOException g) {}
                                    recplayrafile = null;
                                    recplayfile = null;
                                    doViewStop();
                                    valtaVoRunning = false;
                                    stopRequested = false;
                                    audiorecordindex = 0;
                                    break;
                                }
                                toAmbeVector.add(newcompframe);
                                if (audiorecordindex == audiorecordcount)
                                {
                                    statusMessageLabel.setText("Playback file complete");
                                    System.out.println("Playback file complete");
                                }
                                else
                                    statusMessageLabel.setText("Playback file "+Integer.toString(audiorecordindex-1));
                            }
                            else // no more entries
                            {
                                if (stopRequested == false)
                                {
                                    playbackpacketdelay = VALTAVO_PLAYBACK_PACKET_DELAY;
                                    System.out.println("Playback stopping "+Integer.toString(playbackpacketdelay));
                                    stopRequested = true;
                                }
                                else if (playbackpacketdelay == 0) // we've completed our drain delay
                                {
                                    audioOutput.stop();
                                    toAmbeVector.add(ambestopframe);
                                    statusMessageLabel.setText("Playback "+modestr+"stopped "+Integer.toString(audiorecordindex-1));
                                    System.out.println("Playback "+modestr+"stopped "+Integer.toString(audiorecordindex-1));
                                    doViewStop();
                                    valtaVoRunning = false;
                                    stopRequested = false;
                                    audiorecordindex = 0;
                                    break;
                                }
                                else // wait for output buffer to drain during delay
                                {
                                    toAmbeVector.add(ambezeroframe);
                                    statusMessageLabel.setText("Playback "+modestr+"stop delay "+Integer.toString(playbackpacketdelay));
                                    playbackpacketdelay--;
                                }
                            }
                        }
                        else // VALTAVO_MODE_PLAYBACK
                        {
                            if (audiorecordindex < audiorecordvector.size()) // still have more entries
                            {
                                tmpbuffer=audiorecordvector.elementAt(audiorecordindex);
                                toAmbeVector.add(tmpbuffer);
                                if (audiorecordindex == audiorecordvector.size() - 1) // the last entry
                                {
                                    statusMessageLabel.setText("Playback complete");
                                    System.out.println("Playback complete");
                                }
                                else
                                    statusMessageLabel.setText("Playback "+Integer.toString(audiorecordindex));
                                audiorecordindex++;
                            }
                            else // no more entries
                            {
                                if (stopRequested == false)
                                {
                                    playbackpacketdelay = VALTAVO_PLAYBACK_PACKET_DELAY;
                                    stopRequested = true;
                                    System.out.println("Playback stopping "+Integer.toString(playbackpacketdelay));
                                }
                                else if (playbackpacketdelay == 0) // we've completed our drain delay
                                {
                                    audioOutput.stop();
                                    toAmbeVector.add(ambestopframe);
                                    statusMessageLabel.setText("Playback "+modestr+"stopped "+Integer.toString(audiorecordindex-1));
                                    System.out.println("Playback "+modestr+"stopped "+Integer.toString(audiorecordindex-1));
                                    doViewStop();
                                    valtaVoRunning = false;
                                    stopRequested = false;
                                    audiorecordindex = 0;
                                    break;
                                }
                                else // wait for output buffer to drain during delay
                                {
                                    toAmbeVector.add(ambezeroframe);
                                    statusMessageLabel.setText("Playback "+modestr+"stop delay "+Integer.toString(playbackpacketdelay));
                                    playbackpacketdelay--;
                                }
                            }
                        }
                        break;

                    case VALTAVO_MODE_CONNECTTOHOST:
                    case VALTAVO_MODE_CONNECTTOGATEWAY:
                    case VALTAVO_MODE_LISTENTOPORT:
                        if (valtaVoRunning == false) break;
                        if (ascpSocket == null || ascpSocket.getMode() == ASCPSocket.MODE_NONE)
                        {
                            System.out.println("Disconnect");
                            audioOutput.stop();
                            audioInput.stop();
                            toAmbeVector.add(ambestopframe);
                            statusMessageLabel.setText("Disconnect");
                            doViewStop();
                            valtaVoRunning = false;
                            break;
                        }
                        if (startRequested == true)
                        {
                            if (recordpacketdelay > 0)
                            {
                                statusMessageLabel.setText("Host start delay "+Integer.toString(recordpacketdelay));
                                recordpacketdelay--;
                            }
                            else
                            {
                                startRequested = false;
                                if (remotehost == null)
                                    remotehost=ascpSocket.getHostname();
                                statusMessageLabel.setText("");
                                socketsentcount = 0;
                            }
                            toAmbeVector.add(ambezeroframe);
                            break;
                        }
                        else if (valtaVoMode != VALTAVO_MODE_CONNECTTOGATEWAY || gwPTTTransmitting == true)
                        {
                            if (socketsentcount == 0)
                            {
                                // send header
                                byte[] gwbytes = (jComboBox5.getSelectedItem() == null ? "" : (String)jComboBox5.getSelectedItem()).getBytes(); // a peer needs no gateway list
                                byte[] gwmodbytes = ((String)jComboBox4.getSelectedItem()).getBytes();
                                byte[] gwcall = new byte[8];
                                int i = 0;
                                for (i=0; i<gwbytes.length && i < 7; i++)
                                    gwcall[i] = gwbytes[i];
                                for (; i < 7; i++) gwcall[i] = (byte) 0x20;
                                gwcall[i] = (byte) 'G';
                                DStarGWDatagram dg = new DStarGWDatagram(DStarGWDatagram.TYPE_HEADER);
                                dg.setField(gwcall, 5);
                                gwcall[i] = gwmodbytes[0];
                                dg.setField(gwcall, 4);
                                dg.setField("CQCQCQ  ".getBytes(), 6);
                                byte[] mybytes = jTextField9.getText().getBytes();
                                byte[] mycall = new byte[8];
                                for (i = 0; i < mybytes.length && i < 8; i++)
                                    mycall[i] = mybytes[i];
                                for (; i < 8; i++) mycall[i] = (byte) 0x20;
                                dg.setField(mycall, 7);
                                dg.setField("DNGL".getBytes(), 8);
                                currentPlaybackSequenceNum = 0;
                                tmpbytes = dg.getBytes();
                                ascpSocket.write(tmpbytes);
                                socketsentcount++;
                            }
                            newcompframe = new byte[AmbeIO.AMBE_COMP_FRAME_SIZE];
                            System.arraycopy(ambecompframe, 0, newcompframe, 0, AmbeIO.AMBE_COMP_FRAME_SIZE);
                            System.arraycopy(buffer, 26, newcompframe, 26, 9);
                            DStarGWDatagram dg = new DStarGWDatagram(DStarGWDatagram.TYPE_VOICE);
                            dg.setField(newcompframe, 1, (byte) 26);
                            dg.setField(currentPlaybackSequenceNum, 9);
                            tmpbytes = dg.getBytes();
                            ascpSocket.write(tmpbytes);
                            socketsentcount++;
                            if (++currentPlaybackSequenceNum > 20) currentPlaybackSequenceNum = 0;
                            // once the end delay has run out, send a final voice frame with the end flag set
                            if (gwPTTTransmitEnding == true && (--gwTransmitEndDelay == 0 ))
                            {
                                gwPTTTransmitting = false;
                                System.arraycopy(ambecompframe, 0, newcompframe, 0, AmbeIO.AMBE_COMP_FRAME_SIZE);
                                dg.setField(newcompframe, 1, (byte) 26);
                                dg.setField((byte) (currentPlaybackSequenceNum|0x40), 9);
                                tmpbytes = dg.getBytes();
                                ascpSocket.write(tmpbytes);
                                socketsentcount++;
                                if (++currentPlaybackSequenceNum > 20) currentPlaybackSequenceNum = 0;
                            }
                        }
                        if (clientinputvector.size() > 0)
                        {
                            byte[] voicedata = clientinputvector.remove(0);
                            newcompframe = new byte[AmbeIO.AMBE_COMP_FRAME_SIZE];
                            System.arraycopy(ambecompframe, 0, newcompframe, 0, AmbeIO.AMBE_COMP_FRAME_SIZE);
                            System.arraycopy(voicedata, 0, newcompframe, 26, 9);
                            toAmbeVector.add(newcompframe);
                        }
                        else
                        {
                            toAmbeVector.add(ambezeroframe);
                        }
                        break;

                    default:
                        System.out.printf("Unknown valtaVoMode %d\n", valtaVoMode);
                        break;
                }
                break;

            default:
                System.out.println("Unknown ASCPSocketInputEvent type " + Integer.toString(btype));
                break;
        }
    }

    public void onAudioInput(AudioInputEvent e)
    {
        if (valtaVoRunning != true)
        {
            System.out.println("Audio input with state not running");
            return;
        }
        fromAudioVector.add(e);
    }

    void processDataFromAudio(byte[] buffer)
    {
        int i;
        if (buffer.length != AUDIO_IO_SIZE)
        {
            System.out.println("Audio invalid input frame len (" + Integer.toString(buffer.length) + ")");
            return;
        }
        if (valtaVoMode == VALTAVO_MODE_AUDIOLOOPBACKONLY)
        {
            toAudioVector.add(buffer);
            return;
        }
        for (i=0; i<AUDIO_IO_SIZE/AUDIO_FRAME_SIZE; i++)
        {
            byte[] newbuf = new byte[AUDIO_FRAME_SIZE];
            System.arraycopy(buffer, i*AUDIO_FRAME_SIZE, newbuf, 0, AUDIO_FRAME_SIZE);
            audioinbuffervector.add(newbuf);
            fromaudiocount++;
        }
        if (valtaVoMode != VALTAVO_MODE_RECORD &&
                valtaVoMode != VALTAVO_MODE_RECORDTOFILE)
            audioOut(); // do we have audio out that we can play yet?
    }

    void processDataFromAudio(AudioInputEvent e)
    {
        byte[] buffer = e.getBuffer();
        processDataFromAudio(buffer);
    }

    public void audioOut()
    {
        int outputcount = 0;
        byte[] buffer = null;
        while (audiooutbuffervector.size() > 0)
        {
            buffer = audiooutbuffervector.remove(0);
            toAudioVector.add(buffer);
            outputcount++;
        }
        if (outputcount == (AUDIO_IO_SIZE/AUDIO_FRAME_SIZE)) return;
        if (outputcount < (AUDIO_IO_SIZE/AUDIO_FRAME_SIZE))
        {
            if (outputcount == 0)
            {
                // no decoded audio available for this input block
                audiooutdelta -= (AUDIO_IO_SIZE/AUDIO_FRAME_SIZE);
                if (audiooutdelta < -20 || audiooutdelta > 20) System.out.printf("audio output buffer empty (delta %d)\n", audiooutdelta);
            }
            else
                audiooutdelta -= ((AUDIO_IO_SIZE/AUDIO_FRAME_SIZE) - outputcount);
            return;
        }
        // outputcount > frames per input block
        audiooutdelta += (outputcount - (AUDIO_IO_SIZE/AUDIO_FRAME_SIZE));
    }

    public void onASCPSocketInput(ASCPSocketInputEvent e)
    {
        byte[] buffer = e.getBuffer();
        int len = buffer.length;
        int i = 0;
        byte[] voicedata = new byte[9+3];
        int source = e.getSourceType();

        if (source == ASCPSocketInputEvent.SOURCE_TYPE_AMBE)
        {
            fromAmbeVector.add(e);
            return;
        }
        else if (source != ASCPSocketInputEvent.SOURCE_TYPE_CLIENT_SERVER)
        {
            System.out.printf("ignoring unknown socket input source\n");
            return;
        }
        if (len == 8 && buffer[0] == (byte) 0x08 && buffer[1] == (byte) 0xc0 && buffer[2] == 0x04 && buffer[3] == 0x00)
        {
            if (buffer[4] == (byte) 'O' && buffer[5] == (byte) 'K' && buffer[6] == (byte) 'R')
            {
                System.out.printf("Login OK %1$c%2$c\n", buffer[6], buffer[7]);
                if (buffer[7] == (byte) 'W')
                    loginStatus = LOGIN_STATUS_READWRITE;
                else
                    loginStatus = LOGIN_STATUS_READONLY;
                statusMessageLabel.setText("Login succeeded");
            }
            else if (buffer[4] == (byte) 'F' && buffer[5] == (byte) 'A' && buffer[6] == (byte) 'I' && buffer[7] == (byte) 'L')
            {
                System.out.println("Login failed");
                statusMessageLabel.setText("Login failed");
                loginStatus = LOGIN_STATUS_FAILED;
            }
            else if (buffer[4] == (byte) 'B' && buffer[5] == (byte) 'U' && buffer[6] == (byte) 'S' && buffer[7] == (byte) 'Y')
            {
                System.out.println("Repeater busy");
                statusMessageLabel.setText("Repeater busy");
                loginStatus = LOGIN_STATUS_FAILED;
            }
            else
            {
                System.out.println("Login status unknown");
                statusMessageLabel.setText("Login status unknown");
                loginStatus = LOGIN_STATUS_UNKNOWN;
            }
            return;
        }

        if (valtaVoRunning != true)
        {
            System.out.println("Socket input with state not running");
            return;
        }
        else if (len == 24 && buffer[0] == (byte) 0x18 && buffer[1] == (byte) 0xc0 && buffer[2] == 0x03 && buffer[3] == 0x00)
        {
            String mycall = new String(buffer, 4, 8);
            String rptr = new String(buffer, 12, 8);
            // user update packet, only shown as a status message
            statusMessageLabel.setText("User update mycall (" + mycall + ") rptr (" + rptr + ")");
            return;
        }

        if (gwPTTTransmitting == true)
        {
            return;
        }
        synchronized(dstarGWDatagram)
        {
            dstarGWDatagram.setBytes(buffer);
            if (dstarGWDatagram.isValid() == false)
            {
                System.out.println("Bad DstarGWDatagram packet");
                return;
            }
            socketInputPacketCount++;
            if (remotehost == null)
                remotehost = ascpSocket.getHostname();

            // Process frame
            if (dstarGWDatagram.getType() == DStarGWDatagram.TYPE_VOICE)
            {
                byte[] streamid = new byte[2];
                dstarGWDatagram.getField(streamid, 3);
                byte streamseq = dstarGWDatagram.getField(9);
                // in gateway mode only accept voice data of the current stream and drop repeated sequence numbers
                if ((streamid[0] == currentPlaybackStreamID[0] && streamid[1] == currentPlaybackStreamID[1] && streamseq != lastPlaybackStreamSeq)
                        || valtaVoMode != VALTAVO_MODE_CONNECTTOGATEWAY)
                {
                    dstarGWDatagram.getField(voicedata, 10);
                    lastPlaybackTime = System.currentTimeMillis();
                    clientinputvector.add(voicedata);
                    lastPlaybackStreamSeq = streamseq;
                    if ((streamseq & 0x40) != 0x00) // end of stream flag
                    {
                        currentPlaybackStreamID[0] = 0x00;
                        currentPlaybackStreamID[1] = 0x00;
                        System.out.println("stream complete");
                        // clear user info from gui
                        jLabel21.setText("      ");
                        jLabel23.setText("      ");
                        jLabel25.setText("      ");
                        jLabel27.setText("      ");
                    }
                }
                return;
            } // end of process voice frame
            else if (dstarGWDatagram.getType() == DStarGWDatagram.TYPE_HEADER)
            {
                String status = null;
                byte[] mycall = new byte[8];
                byte[] mysuffix = new byte[4];
                byte[] urcall = new byte[8];
                byte[] rpt1 = new byte[8];
                byte[] rpt2 = new byte[8];
                byte[] streamid = new byte[2];
                dstarGWDatagram.getField(mycall, 7);
                dstarGWDatagram.getField(mysuffix, 8);
                dstarGWDatagram.getField(urcall, 6);
                dstarGWDatagram.getField(rpt1, 5);
                dstarGWDatagram.getField(rpt2, 4);
                dstarGWDatagram.getField(streamid, 3);
                String urcallstr = new String(urcall);
                String gwcall = (jComboBox5.getSelectedItem() == null ? "" : (String) jComboBox5.getSelectedItem()); // a peer needs no gateway list
                byte[] gwbytes = gwcall.getBytes();
                byte[] gwmodbytes = ((String)jComboBox4.getSelectedItem()).getBytes();
                byte[] gwcallmod = new byte[8];
                for (i=0; i<gwbytes.length; i++)
                    gwcallmod[i] = gwbytes[i];
                for (; i < 7; i++) gwcallmod[i] = (byte) 0x20;
                gwcallmod[7] = gwmodbytes[0];
                boolean rpt1callmatched = false; // dstar gateway repeater callsign will be to some module or 'G'
                for (i=0; i<7; i++)
                    if (gwcallmod[i] != rpt1[i]) break;
                if (i == 7 && (gwcallmod[7] == rpt1[7] || gwcallmod[7] == '*'))
                    rpt1callmatched = true;
                boolean rpt2callmatched = false; // dstar gateway repeater callsign will be to some module or 'G'
                for (i=0; i<7; i++)
                    if (gwcallmod[i] != rpt2[i]) break;
                if (i == 7 && (gwcallmod[7] == rpt2[7] || gwcallmod[7] == '*'))
                    rpt2callmatched = true;

                String calldata = String.format("my %1$s/%2$s  ur %3$s  rpt1 %4$s  rpt2 %5$s",
                        new String(mycall), new String(mysuffix), new String(urcall),
                        new String(rpt1), new String(rpt2), status);

                if (urcall[0] == '/' && urcallstr.indexOf(gwcall) == 1)
                {
                    System.out.println("skipping gateway based crossband repeat stream " + calldata);
                    return;
                }

                if (currentPlaybackStreamID[0] != 0x00 || currentPlaybackStreamID[1] != 0x00)
                {
                    long time = System.currentTimeMillis();
                    // in gateway mode a new header only replaces the current stream after 2 s without voice data
                    if (time - lastPlaybackTime < (1000 * 2) && valtaVoMode == VALTAVO_MODE_CONNECTTOGATEWAY)
                    {
                        System.out.println("skipping concurrent stream " + calldata);
                        return;
                    }
                    currentPlaybackStreamID[0] = 0x00;
                    currentPlaybackStreamID[1] = 0x00;
                }
                if (rpt1callmatched == false && rpt2callmatched == false && valtaVoMode == VALTAVO_MODE_CONNECTTOGATEWAY)
                    status = "ignored";
                else
                {
                    // store playback stream id, update GUI
                    jLabel21.setText(new String(mycall));
                    jLabel23.setText(new String(urcall));
                    jLabel25.setText(new String(rpt1));
                    jLabel27.setText(new String(rpt2));
                    currentPlaybackStreamID[0] = streamid[0];
                    currentPlaybackStreamID[1] = streamid[1];
                    status = "started";
                }
                System.out.println(calldata + " " + status);
                return;
            } // end of process call header frame
            else
            {
                System.out.printf("Skipping DstarGWDatagram type %d\n", dstarGWDatagram.getType());
                return;
            } // end of process unknown frame
        } // end of synchronized
    }

    void getGatewayInfo(String portname)
    {
        if (defaultMYCALL != null && defaultMYCALL.length() > 0)
            jTextField9.setText(defaultMYCALL);

        String callstr = jTextField9.getText();
        if (callstr == null || callstr.length() == 0)
            callstr = "";

        String sn = dongleSerialNumber;
        if (sn == null || sn.length() == 0)
            sn = "";

        String ftdisn = (portname == null ? null : snTreeMap.get(portname));
        if (ftdisn == null || ftdisn.length() == 0)
            ftdisn = "        ";

        DStarGWNameService dns = new DStarGWNameService();
        gwTreeMap = dns.getGatewayInfo(callstr, sn, ftdisn, dongleExtraInfo, appVersion);
        jComboBox5.removeAllItems();
        if (gwTreeMap == null)
        {
            System.out.println("Cannot get gateway list");
            return;
        }
        if (gwTreeMap.size() == 0)
        {
            System.out.println("No gateways in list");
            return;
        }
        Set<String> keyset = gwTreeMap.keySet();
        Iterator<String> it = keyset.iterator();
        String callsign = null;
        while (it.hasNext())
        {
            callsign = it.next();
            jComboBox5.addItem(callsign);
        }
        if (defaultGWCALL != null && defaultGWCALL.length() > 0)
            jComboBox5.setSelectedItem(defaultGWCALL);
        if (defaultGWMODULE != null && defaultGWMODULE.length() > 0)
            jComboBox4.setSelectedItem(defaultGWMODULE);
        jCheckBox2.setSelected(defaultPTTLOCKED);
    }

    ChangeListener rxtxButtonChangeListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent ce)
        {
            AbstractButton aButton = (AbstractButton) ce.getSource();
            ButtonModel aModel = aButton.getModel();

            boolean armed = aModel.isArmed();
            boolean pressed = aModel.isPressed();

            if (defaultPTTLOCKED != jCheckBox2.isSelected())
            {
                defaultPTTLOCKED = jCheckBox2.isSelected();
                prefs.put("pttlocked", (defaultPTTLOCKED == true ? "Y" : "N"));
            }
            // locked: each press toggles between receive and transmit
            // not locked: transmit while the button is armed
            if (((defaultPTTLOCKED == true && pressed == true) ||
                        (defaultPTTLOCKED == false && armed == true)) &&
                    "PTT Rx".equals(jButton4.getText()) == true)
            {
                jButton4.setText("PTT Tx");
                jButton4.setBackground(new Color(255, 51, 51));
                statusMessageLabel.setText("Transmitting");
                UIManager.put("Button.select", new Color(255, 51, 51));
                gwPTTTransmitting = true;
                gwPTTTransmitEnding = false;
                recordpacketdelay = VALTAVO_RECORD_PACKET_DELAY;
                startRequested = true;
                socketsentcount = 0;
            }
            else if (((defaultPTTLOCKED == true && pressed == true) ||
                        (defaultPTTLOCKED == false && armed == false)) &&
                    "PTT Tx".equals(jButton4.getText()) == true)
            {
                jButton4.setText("PTT Rx");
                jButton4.setBackground(new Color(204, 255, 204));
                statusMessageLabel.setText("Receiving");
                UIManager.put("Button.select", defaultButtonSelectColor);
                gwPTTTransmitEnding = true;
                gwTransmitEndDelay = 40;
            }
        }
    };

    /** Creates the form components and their layout. */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        mainPanel = new JPanel();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jRadioButton1 = new JRadioButton();
        jRadioButton2 = new JRadioButton();
        jRadioButton3 = new JRadioButton();
        jRadioButton4 = new JRadioButton();
        jRadioButton5 = new JRadioButton();
        jRadioButton6 = new JRadioButton();
        jButton2 = new JButton();
        jLabel3 = new JLabel();
        jSeparator1 = new JSeparator();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jTextField2 = new JTextField();
        jButton3 = new JButton();
        jRadioButton7 = new JRadioButton();
        jTextField3 = new JTextField();
        jLabel12 = new JLabel();
        jTextField4 = new JTextField();
        jRadioButton8 = new JRadioButton();
        jLabel13 = new JLabel();
        jTextField5 = new JTextField();
        jLabel14 = new JLabel();
        jLabel15 = new JLabel();
        jComboBox1 = new JComboBox();
        jComboBox2 = new JComboBox();
        jTextField1 = new JTextField();
        jLabel16 = new JLabel();
        jTextField6 = new JTextField();
        jLabel17 = new JLabel();
        jTextField9 = new JTextField();
        jLabel19 = new JLabel();
        jComboBox3 = new JComboBox();
        jCheckBox1 = new JCheckBox();
        jComboBox4 = new JComboBox();
        jComboBox5 = new JComboBox();
        jButton1 = new JButton();
        jButton4 = new JButton();
        jPasswordField1 = new JPasswordField();
        jLabel20 = new JLabel();
        jLabel21 = new JLabel();
        jLabel22 = new JLabel();
        jLabel23 = new JLabel();
        jLabel24 = new JLabel();
        jLabel25 = new JLabel();
        jLabel26 = new JLabel();
        jLabel27 = new JLabel();
        jRadioButton9 = new JRadioButton();
        jLabel18 = new JLabel();
        jCheckBox2 = new JCheckBox();
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        JMenuItem exitMenuItem = new JMenuItem();
        JMenu helpMenu = new JMenu();
        JMenuItem aboutMenuItem = new JMenuItem();
        statusPanel = new JPanel();
        statusMessageLabel = new JLabel();
        statusAnimationLabel = new JLabel();

        buttonGroup1 = new ButtonGroup();

        mainPanel.setMaximumSize(new Dimension(600, 600));

        jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createTitledBorder(""), "DV Dongle", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Luxi Sans", Font.BOLD, 13)));
        jPanel1.setName("");
        jPanel1.setRequestFocusEnabled(false);

        jLabel1.setText("DV Device:");

        jLabel2.setText("Action:");

        ActionMap actionMap = Application.getInstance(ValtaVoApp.class).getContext().getActionMap(ValtaVoView.class, this);
        jRadioButton1.setAction(actionMap.get("radioAction"));
        buttonGroup1.add(jRadioButton1);
        jRadioButton1.setSelected(true);
        jRadioButton1.setText("Audio Loopback Only");
        jRadioButton1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioButton1.setContentAreaFilled(false);

        jRadioButton2.setAction(actionMap.get("radioAction"));
        buttonGroup1.add(jRadioButton2);
        jRadioButton2.setText("AMBE/Audio Loopback");
        jRadioButton2.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioButton2.setEnabled(false);

        jRadioButton3.setAction(actionMap.get("radioAction"));
        buttonGroup1.add(jRadioButton3);
        jRadioButton3.setText("Record");
        jRadioButton3.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioButton3.setEnabled(false);

        jRadioButton4.setAction(actionMap.get("radioAction"));
        buttonGroup1.add(jRadioButton4);
        jRadioButton4.setText("Playback");
        jRadioButton4.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioButton4.setEnabled(false);

        jRadioButton5.setAction(actionMap.get("radioAction"));
        buttonGroup1.add(jRadioButton5);
        jRadioButton5.setText("Record to File");
        jRadioButton5.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioButton5.setEnabled(false);

        jRadioButton6.setAction(actionMap.get("radioAction"));
        buttonGroup1.add(jRadioButton6);
        jRadioButton6.setText("Playback from File");
        jRadioButton6.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioButton6.setEnabled(false);

        jButton2.setAction(actionMap.get("openCloseDongle"));
        jButton2.setText("Open");
        jButton2.setToolTipText("Open/Close DV Dongle");

        jLabel3.setText("Device Name:");
        jLabel3.setFocusable(false);

        jLabel4.setFocusable(false);

        jLabel5.setText("Boot Version:");
        jLabel5.setFocusable(false);

        jLabel6.setFocusable(false);

        jLabel7.setText("Serial Number:");
        jLabel7.setFocusable(false);

        jLabel8.setFocusable(false);

        jLabel9.setText("Firmware Version:");
        jLabel9.setFocusable(false);

        jLabel10.setFocusable(false);

        jLabel11.setText("Filename:");
        jLabel11.setEnabled(false);

        jTextField2.setEnabled(false);

        jButton3.setAction(actionMap.get("showFileChooser"));
        jButton3.setEnabled(false);

        jRadioButton7.setAction(actionMap.get("radioAction"));
        buttonGroup1.add(jRadioButton7);
        jRadioButton7.setText("Connect to Peer");
        jRadioButton7.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioButton7.setEnabled(false);

        jTextField3.setEnabled(false);

        jLabel12.setText("Port:");
        jLabel12.setEnabled(false);

        jTextField4.setEnabled(false);

        jRadioButton8.setAction(actionMap.get("radioAction"));
        buttonGroup1.add(jRadioButton8);
        jRadioButton8.setText("Listen for Connection from Peer");
        jRadioButton8.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jRadioButton8.setEnabled(false);

        jLabel13.setText("Port:");
        jLabel13.setEnabled(false);

        jTextField5.setEnabled(false);

        jLabel14.setText("Audio Input:");

        jLabel15.setText("Audio Output:");

        ResourceMap resourceMap = Application.getInstance(ValtaVoApp.class).getContext().getResourceMap(ValtaVoView.class);
        jComboBox1.setFont(resourceMap.getFont("jComboBox1.font"));
        jComboBox1.setAction(actionMap.get("comboBoxAction"));

        jComboBox2.setFont(resourceMap.getFont("jComboBox2.font"));
        jComboBox2.setAction(actionMap.get("comboBoxAction"));

        jTextField1.setText("localhost");
        jTextField1.setEnabled(false);

        jLabel16.setText("Port:");
        jLabel16.setEnabled(false);

        jTextField6.setText("20002");
        jTextField6.setEnabled(false);

        jLabel17.setText("Module:");
        jLabel17.setEnabled(false);

        jTextField9.setEnabled(false);

        jLabel19.setText("PIN:");
        jLabel19.setEnabled(false);

        jComboBox3.setFont(resourceMap.getFont("jComboBox3.font"));

        jCheckBox1.setAction(actionMap.get("remoteHostAction"));
        jCheckBox1.setText("Remote Host:");
        jCheckBox1.setActionCommand("Connect to dongle on Remote Host");

        jComboBox4.setFont(resourceMap.getFont("jComboBox4.font"));
        jComboBox4.setAction(actionMap.get("moduleChangeAction"));

        jComboBox5.setFont(resourceMap.getFont("jComboBox5.font"));
        jComboBox5.setEnabled(false);

        jButton1.setAction(actionMap.get("startStopAction"));
        jButton1.setText("Start");
        jButton1.setToolTipText("Start/Stop DV Dongle");

        jButton4.setBackground(new Color(204, 255, 204));
        jButton4.setFont(new Font("Dialog", Font.BOLD, 12));
        jButton4.setText("PTT Rx");
        jButton4.setBorder(BorderFactory.createBevelBorder(0));
        jButton4.setEnabled(false);
        jButton4.setMargin(new Insets(2, 7, 2, 7));
        jButton4.setRolloverEnabled(false);

        jPasswordField1.setColumns(8);
        jPasswordField1.setFont(resourceMap.getFont("jPasswordField1.font"));
        jPasswordField1.setEnabled(false);

        jLabel20.setFont(new Font("Dialog", Font.PLAIN, 9));
        jLabel20.setText("MYCALL:");
        jLabel20.setEnabled(false);

        jLabel21.setFont(new Font("Dialog", Font.BOLD, 11));
        jLabel21.setForeground(new Color(255, 51, 51));
        jLabel21.setText("XXNXXX");
        jLabel21.setEnabled(false);

        jLabel22.setFont(new Font("Dialog", Font.PLAIN, 9));
        jLabel22.setText("URCALL:");
        jLabel22.setEnabled(false);

        jLabel23.setFont(new Font("Dialog", Font.BOLD, 11));
        jLabel23.setForeground(new Color(255, 51, 51));
        jLabel23.setText("XXNXXX");
        jLabel23.setEnabled(false);

        jLabel24.setFont(new Font("Dialog", Font.PLAIN, 9));
        jLabel24.setText("RPT1:");
        jLabel24.setEnabled(false);

        jLabel25.setFont(new Font("Dialog", Font.BOLD, 11));
        jLabel25.setForeground(new Color(255, 51, 51));
        jLabel25.setText("XXNXXX");
        jLabel25.setEnabled(false);

        jLabel26.setFont(new Font("Dialog", Font.PLAIN, 9));
        jLabel26.setText("RPT2:");
        jLabel26.setEnabled(false);

        jLabel27.setFont(new Font("Dialog", Font.BOLD, 11));
        jLabel27.setForeground(new Color(255, 51, 51));
        jLabel27.setText("XXNXXX");
        jLabel27.setEnabled(false);

        jRadioButton9.setAction(actionMap.get("radioAction"));
        buttonGroup1.add(jRadioButton9);
        jRadioButton9.setText("Connect to Gateway");
        jRadioButton9.setToolTipText("Enter Gateway hostname or IP");
        jRadioButton9.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jRadioButton9.setEnabled(false);

        jLabel18.setText("Callsign:");
        jLabel18.setEnabled(false);

        jCheckBox2.setText("lock");
        jCheckBox2.setEnabled(false);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jLabel2))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(47, 47, 47)
                        .add(jLabel11)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jTextField2, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
                        .add(18, 18, 18)
                        .add(jButton3))
                    .add(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                            .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                .add(12, 12, 12)
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                    .add(jPanel1Layout.createSequentialGroup()
                                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                            .add(jRadioButton1)
                                            .add(jRadioButton3)
                                            .add(jRadioButton5))
                                        .addPreferredGap(LayoutStyle.RELATED, 110, Short.MAX_VALUE)
                                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                            .add(jRadioButton4)
                                            .add(jRadioButton2)
                                            .add(jRadioButton6))
                                        .add(153, 153, 153))
                                    .add(jPanel1Layout.createSequentialGroup()
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                                            .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                                .add(jLabel20)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(jLabel21, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(jLabel22)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                                    .add(jButton1, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                                                    .add(jPanel1Layout.createSequentialGroup()
                                                        .add(jLabel23, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.RELATED)
                                                        .add(jLabel24)
                                                        .addPreferredGap(LayoutStyle.RELATED)
                                                        .add(jLabel25, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.RELATED)
                                                        .add(jLabel26)
                                                        .addPreferredGap(LayoutStyle.RELATED)
                                                        .add(jLabel27, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))))
                                            .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                                    .add(jPanel1Layout.createSequentialGroup()
                                                        .add(jRadioButton7)
                                                        .add(18, 18, 18)
                                                        .add(jTextField3, GroupLayout.PREFERRED_SIZE, 147, GroupLayout.PREFERRED_SIZE))
                                                    .add(jRadioButton8)
                                                    .add(jPanel1Layout.createSequentialGroup()
                                                        .add(jButton4, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.RELATED)
                                                        .add(jCheckBox2)
                                                        .add(18, 18, 18)
                                                        .add(jLabel18)
                                                        .addPreferredGap(LayoutStyle.RELATED)
                                                        .add(jTextField9, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                                                    .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                                                        .add(jRadioButton9, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE)
                                                        .add(18, 18, 18)
                                                        .add(jComboBox5, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)))
                                                .add(23, 23, 23)
                                                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                                    .add(jLabel13)
                                                    .add(jLabel12)
                                                    .add(jLabel17)
                                                    .add(jLabel19, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING, false)
                                                    .add(jPasswordField1, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                                                    .add(jTextField5)
                                                    .add(jTextField4, GroupLayout.DEFAULT_SIZE, 53, Short.MAX_VALUE)
                                                    .add(jComboBox4, 0, 0, Short.MAX_VALUE))))
                                        .addPreferredGap(LayoutStyle.RELATED, 7, Short.MAX_VALUE))))
                            .add(jPanel1Layout.createSequentialGroup()
                                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                                    .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                                            .add(jLabel15)
                                            .add(jLabel14))
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING, false)
                                            .add(jComboBox2, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .add(jComboBox1, 0, 330, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                    .add(jPanel1Layout.createSequentialGroup()
                                        .add(jCheckBox1)
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(jTextField1, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(jLabel16)
                                        .add(18, 18, 18)
                                        .add(jTextField6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(100, 100, 100))
                                    .add(GroupLayout.LEADING, jPanel1Layout.createSequentialGroup()
                                        .add(12, 12, 12)
                                        .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                                            .add(jLabel3)
                                            .add(jLabel7))
                                        .addPreferredGap(LayoutStyle.RELATED)
                                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING, false)
                                            .add(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .add(jLabel8, GroupLayout.DEFAULT_SIZE, 95, Short.MAX_VALUE))
                                        .add(31, 31, 31)
                                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING, false)
                                            .add(jLabel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .add(jLabel9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.UNRELATED)
                                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING, false)
                                            .add(jLabel10, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .add(jLabel6, GroupLayout.DEFAULT_SIZE, 56, Short.MAX_VALUE))
                                        .add(87, 87, 87)))
                                .add(73, 73, 73))))
                    .add(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jLabel1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jComboBox3, GroupLayout.PREFERRED_SIZE, 265, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jButton2))
                    .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 460, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jPanel1Layout.linkSize(new Component[] {jLabel3, jLabel7}, GroupLayout.HORIZONTAL);

        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(jComboBox3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButton2))
                .addPreferredGap(LayoutStyle.RELATED, 6, Short.MAX_VALUE)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel16)
                    .add(jTextField6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jCheckBox1))
                .add(6, 6, 6)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(jLabel4, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel5)
                    .add(jLabel6, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
                .add(6, 6, 6)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel7)
                    .add(jLabel8, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel9)
                    .add(jLabel10, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel14)
                    .add(jComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(8, 8, 8)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel15)
                    .add(jComboBox2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(11, 11, 11)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(8, 8, 8)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jLabel2)
                        .add(12, 12, 12)
                        .add(jRadioButton1)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jRadioButton3)
                        .add(22, 22, 22)
                        .add(jRadioButton5))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jRadioButton2)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jRadioButton4)
                        .add(22, 22, 22)
                        .add(jRadioButton6)))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel11)
                    .add(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButton3))
                .add(24, 24, 24)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jRadioButton7)
                    .add(jTextField3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel12)
                    .add(jTextField4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jRadioButton8)
                    .add(jLabel13)
                    .add(jTextField5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jRadioButton9)
                    .add(jLabel17)
                    .add(jComboBox4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jComboBox5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel19)
                    .add(jPasswordField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButton4, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)
                    .add(jCheckBox2)
                    .add(jLabel18)
                    .add(jTextField9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel20)
                    .add(jLabel21)
                    .add(jLabel22)
                    .add(jLabel23)
                    .add(jLabel24)
                    .add(jLabel26)
                    .add(jLabel27)
                    .add(jLabel25))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jButton1)
                .add(6, 6, 6))
        );

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, 500, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(14, Short.MAX_VALUE))
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(46, Short.MAX_VALUE))
        );

        fileMenu.setText("File");

        exitMenuItem.setAction(Application.getInstance(ValtaVoApp.class).getContext().getActionMap(ValtaVoView.class, this).get("quit"));
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        helpMenu.setText("Help");

        aboutMenuItem.setAction(actionMap.get("showAboutBox"));
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(statusMessageLabel)
                .addPreferredGap(LayoutStyle.RELATED, 502, Short.MAX_VALUE)
                .add(statusAnimationLabel)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, statusPanelLayout.createSequentialGroup()
                .addContainerGap(20, Short.MAX_VALUE)
                .add(statusPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(statusMessageLabel)
                    .add(statusAnimationLabel))
                .add(3, 3, 3))
        );

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }

    private javax.swing.ButtonGroup buttonGroup1;
    javax.swing.JButton jButton1;
    javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    javax.swing.JButton jButton4;
    private javax.swing.JCheckBox jCheckBox1;
    javax.swing.JCheckBox jCheckBox2;
    private javax.swing.JComboBox jComboBox1;
    private javax.swing.JComboBox jComboBox2;
    private javax.swing.JComboBox jComboBox3;
    private javax.swing.JComboBox jComboBox4;
    private javax.swing.JComboBox jComboBox5;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JLabel jLabel24;
    private javax.swing.JLabel jLabel25;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel27;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPasswordField jPasswordField1;
    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JRadioButton jRadioButton3;
    private javax.swing.JRadioButton jRadioButton4;
    private javax.swing.JRadioButton jRadioButton5;
    private javax.swing.JRadioButton jRadioButton6;
    private javax.swing.JRadioButton jRadioButton7;
    private javax.swing.JRadioButton jRadioButton8;
    private javax.swing.JRadioButton jRadioButton9;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    private javax.swing.JTextField jTextField3;
    private javax.swing.JTextField jTextField4;
    private javax.swing.JTextField jTextField5;
    private javax.swing.JTextField jTextField6;
    private javax.swing.JTextField jTextField9;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JLabel statusAnimationLabel;
    javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;

    private JDialog aboutBox;
}
