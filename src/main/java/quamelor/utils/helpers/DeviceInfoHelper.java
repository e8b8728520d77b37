package quamelor.utils.helpers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quamelor.utils.helpers.file.FileHelper;
import quamelor.utils.helpers.text.TextHelper;

public class DeviceInfoHelper {
    private static Boolean hasNeonCpuFeature;

    /**
     * Returns a complete information about device.
     */
    public static Device getDevice(Context context) {
        return new Device(context);
    }

    public static void printIpInfo(final String host) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(host);
                    Tracer.print(host + " addresses: " + (addresses == null ? "null" : addresses.length));
                    int i = 0;
                    for (InetAddress in : addresses) {
                        Tracer.print("" + (i++) + " " + (in == null ? "null" : in.getHostAddress()));
                    }
                    // getByName yields just one address for the host. It is logged after the full
                    // list for comparison.
                    Tracer.print("current = " + InetAddress.getByName(host));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    public static String getAndroidBuildNumber() {
        // Stays "" if starting getprop throws. If the command prints nothing, readLine returns
        // null and so does this method.
        String str = "";
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[]{"getprop", "ro.build.display.id"});
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            str = reader.readLine();
            process.destroy();
        } catch (IOException e) {
        }
        return str;
    }

    public static String readCPUinfo() {
        // Returns whatever FileHelper.readFile gives for /proc/cpuinfo.
        return FileHelper.readFile("/proc/cpuinfo");
    }


    public static String readCPUFrequencyCurrent(int cpuNumber) {
        String str = null;

        try {
            // If reading the requested core throws, core 0 is read instead. So the value may
            // belong to another core. Null means both reads failed.
            str = FileHelper.readFile(String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", cpuNumber));
        } catch (Throwable e) {
            try {
                str = FileHelper.readFile(String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", 0));
            } catch (Throwable e1) {
                str = null;
            }
        }
        return str;
    }

    public static String readCPUFrequencyMin(int cpuNumber) {
        String str = null;

        try {
            // Same core-0 fallback as readCPUFrequencyCurrent.
            str = FileHelper.readFile(String.format("/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_min_freq", cpuNumber));
        } catch (Throwable e) {
            try {
                str = FileHelper.readFile(String.format("/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_min_freq", 0));
            } catch (Throwable e1) {
                str = null;
            }
        }
        return str;
    }

    public static String readCPUFrequencyMax(int cpuNumber) {
        String str = null;

        try {
            // Same core-0 fallback as readCPUFrequencyCurrent.
            str = FileHelper.readFile(String.format("/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", cpuNumber));
        } catch (Throwable e) {
            try {
                str = FileHelper.readFile(String.format("/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", 0));
            } catch (Throwable e1) {
                str = null;
            }
        }
        return str;
    }

    /**
     * Max frequency of the given CPU as read from cpuinfo_max_freq, or 0 if it can't be read.
     */
    public static long getCPUFrequencyMax(int cpuNumber) {
        String str = readCPUFrequencyMax(cpuNumber);
        long k = 0;
        if (str != null) {
            // Takes the first integer in the file text, e.g. "1800000\n" gives 1800000. With no
            // digits, or a null read, the result stays 0.
            Matcher m = Pattern.compile("-?\\d+").matcher(str);
            if (m.find()) {
                k = Long.parseLong(m.group());
            }
        }
        return k;
    }


    static public class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // The whole name must match, e.g. "cpu0" or "cpu12" but not "cpufreq" or "cpuidle".
            // Processor depends on this to parse the number after "cpu".
            if (Pattern.matches("cpu\\d+", pathname.getName()))
                return true;
            return false;
        }
    }

    /**
     * Count of cpuN entries, with a fallback of 1.
     */
    static public int getNumCores() {
        int cores;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // listFiles returns null when the directory can't be listed. files.length then throws,
            // and the catch reports one core.
            File[] files = dir.listFiles(new CpuFilter());
            cores = files.length;
        } catch (Exception e) {
            cores = 1;
        }
        return cores;
    }

    /**
     * Per-core directories, used to build Processor entries.
     */
    static public File[] getCpuFiles() {
        File[] files;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // Unlike getNumCores, a null from listFiles is returned as null here, not as an empty
            // array. Callers must check for it.
            files = dir.listFiles(new CpuFilter());
        } catch (Exception e) {
            files = new File[0];
        }
        return files;
    }

    public static String isNeonCPUStr() {
        String str = "no neon";
        // Turns the cached result into "neon" or "no neon".
        if (isNeonCPU()) str = "neon";
        return str;
    }

    public static boolean isNeonCPU() {
        // The answer is computed once and cached for the process lifetime. An IOException leaves
        // it cached as false.
        if (hasNeonCpuFeature == null) {
            hasNeonCpuFeature = false;
            File cpuinfo = new File("/proc/cpuinfo");
            if (cpuinfo.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(cpuinfo));
                    do {
                        String line = br.readLine();
                        if (line == null)
                            break;
                        // Only " neon " with a space on each side matches, inside a line that also
                        // contains "Features". The first such line stops the scan.
                        if (line != null && line.contains("Features") && line.contains(" neon ")) {
                            hasNeonCpuFeature = true;
                            break;
                        }
                    } while (true);
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    Tracer.e(e);
                }
            }
        }
        return hasNeonCpuFeature;
    }

    public static boolean isTabletDevice(Context context) {
        // Any device that reports none of the three telephony features counts as a tablet. No
        // screen size is considered.
        return !isMobilePhone(context);
    }

    // Needs the ACCESS_WIFI_STATE permission.
    public static String getLinkRate(Context context) {
        String rate = "";
        // Uses the Wi-Fi system service.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        // Link speed is reported in Mbps, e.g. 72 becomes "72 Mbps".
        rate = String.format(Locale.getDefault(), "%d Mbps", wi.getLinkSpeed());
        return rate;
    }

    public static void getWifiStrength(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo Info = cm.getActiveNetworkInfo();
        if (Info == null || !Info.isConnectedOrConnecting()) {
            Tracer.print("No connection");
        } else {
            // Only Wi-Fi and mobile types get a type-specific log line.
            int netType = Info.getType();
            Info.getSubtype();
            if (netType == ConnectivityManager.TYPE_WIFI) {
                Tracer.print("Wifi connection");
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                // Only logs the latest scan results. Nothing is returned to the caller.
                List<ScanResult> scanResults = wifiManager.getScanResults();

                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult scanResult = scanResults.get(i);
                    Tracer.print("SSID = " + scanResult.SSID + " level = " + scanResult.level + "  " + scanResult);
                }
            } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                Tracer.print("mobile connection");
            }
        }
    }

    public static void getGsmStrength(Context context) {

        PhoneStateListener myPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                Tracer.print("GsmSignalStrength = " + signalStrength.getGsmSignalStrength());
            }
        };

        Tracer.print("GsmStrength:");
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);

    }

    public static String getPhone(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String str = null;
        try {
            str = tm.getLine1Number();
        } catch (SecurityException e) {
            Tracer.e(e);
        }
        int s = tm.getPhoneType();
        // Any phone type other than CDMA or GSM blanks the number. A null from getLine1Number also
        // ends up as "".
        if ((s != TelephonyManager.PHONE_TYPE_CDMA) && (s != TelephonyManager.PHONE_TYPE_GSM)) str = "";
        if (str == null) str = "";
        if (str.length() > 0) {
            // A number without a leading plus gets one, e.g. "123" becomes "+123". An empty string
            // is returned unchanged.
            if (str.charAt(0) != '+')
                str = "+" + str;
        }
        return str;
    }

    public static String getDeviceId(Context context) {
        // ANDROID_ID from secure settings, returned as given.
        return Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getWiFiMac(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns the Wi-Fi MAC address as reported by WifiInfo.
        String macAddress = wifiInfo.getMacAddress();
        return macAddress;
    }

    public static String getTelephonyDeviceId(Context context) {
        // getDeviceId can throw SecurityException without the phone-state permission. The Device
        // constructor catches it.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String getOsInfo() {
        // Appends the OS name, version and architecture system properties, then the Android
        // release, separated by single spaces.
        StringBuffer buffer = new StringBuffer();
        buffer.append(System.getProperty("os.name"))
                .append(" ");
        buffer.append(System.getProperty("os.version"))
                .append(" ");
        buffer.append(System.getProperty("os.arch"))
                .append(" ");

        buffer.append("Android ").append(android.os.Build.VERSION.RELEASE);
        return buffer.toString();
    }

    public static String getAbiString() {
        String[] abis = getAbis();
        // Formats the ABI array with Dumper.
        return Dumper.dump(abis);
    }

    @SuppressLint("NewApi")
    public static String[] getAbis() {
        // API 21 and later list every supported ABI. Older builds always give exactly two entries,
        // primary then secondary.
        if (OsVersionHelper.have(21)) {
            return Build.SUPPORTED_ABIS;
        }
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }


    public static void printFeaturesAndSharedLibraries(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Both lists may come back null, hence the checks before iterating.
        String[] systemSharedLibraryNames = packageManager.getSystemSharedLibraryNames();
        FeatureInfo[] systemAvailableFeatures = packageManager.getSystemAvailableFeatures();

        if (systemSharedLibraryNames != null) {
            for (int i = 0; i < systemSharedLibraryNames.length; i++) {
                Tracer.print("systemSharedLibraryNames = " + i + " " + systemSharedLibraryNames[i]);
            }
        }

        if (systemAvailableFeatures != null) {
            for (int i = 0; i < systemAvailableFeatures.length; i++) {
                Tracer.print("systemAvailableFeatures = " + i + " " + systemAvailableFeatures[i]);
            }
        }
    }


    public static boolean isMobilePhone(Context context) {
        PackageManager packageManager = context.getPackageManager();

        boolean f1 = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        boolean f2 = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
        boolean f3 = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);

        // Having any one of the general, GSM or CDMA telephony features is enough.
        return f1 || f2 || f3;
    }

    public static String getFullInfo(Context context) {
        // Combines Build fields, ABIs, OS properties and /proc/cpuinfo into one text.
        return "DEVICE: " + android.os.Build.MODEL
                + "\nANDROID VERSION: " + android.os.Build.VERSION.SDK_INT
                + "\nArchitecture:\n" + getAbiString()
                + "\nManufacturer: " + android.os.Build.MANUFACTURER
                + "\nPlatform name: " + android.os.Build.BOARD
                + "\nBuild ID: " + android.os.Build.ID
                + "\nDisplay build ID: " + android.os.Build.DISPLAY
                + "\nProduct: " + android.os.Build.PRODUCT
                + "\nDevice: " + android.os.Build.DEVICE
                + "\nBrand: " + android.os.Build.BRAND
                + "\nBootloader: " + android.os.Build.BOOTLOADER
                + "\nHardware: " + android.os.Build.HARDWARE
                + "\nSerial: " + android.os.Build.SERIAL
                + "\n\nsys_conf: " + getOsInfo()
                + "\n\n/proc/cpuinfo:\n" + readCPUinfo()
                + "\n\nScreen info: \n";
    }

    public static class MemoryStat {
        public static String getMemoryInfo(Context context) {
            // The full form is the default, including the ActivityManager.MemoryInfo dump.
            return getMemoryInfo(context, false);
        }

        /**
         * @param brief if is true, it will not use ActivityManager.MemoryInfo
         */
        public static String getMemoryInfo(Context context, boolean brief) {
            StringBuilder sb = new StringBuilder();
            final ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            Runtime info = Runtime.getRuntime();
            // Both memory class values are reported in MB.
            sb.append("\nlargeMemoryClass:" + am.getLargeMemoryClass() + " MB");
            sb.append(", \nmemoryClass:" + am.getMemoryClass() + " MB");
            // Heap values are converted to readable units by TextHelper.
            sb.append(", \nfree:" + TextHelper.humanReadableByteCount(freeMemory()));
            sb.append(", \nheapSize:"
                    + TextHelper.humanReadableByteCount(info.totalMemory()));
            sb.append(", \nusedInHeap:"
                    + TextHelper.humanReadableByteCount(info.totalMemory() - info.freeMemory()));
            sb.append(", \navailableInHeap:"
                    + TextHelper.humanReadableByteCount(info.freeMemory()));
            sb.append(", \nmax:" + TextHelper.humanReadableByteCount(info.maxMemory()));
            sb.append(", \nnative heap size:" + TextHelper.humanReadableByteCount(Debug.getNativeHeapSize()));
            sb.append(", \nnative heap allocated:" + TextHelper.humanReadableByteCount(Debug.getNativeHeapAllocatedSize()));
            sb.append(", \nnative heap free:" + TextHelper.humanReadableByteCount(Debug.getNativeHeapFreeSize()));
            String result;
            // The brief form skips the ActivityManager.MemoryInfo query and its dump.
            if (brief) {
                result = sb.toString();
            } else {
                // The MemoryInfo object is filled in place by the getMemoryInfo call.
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                sb.append(", \ngetMemoryInfo = " + Dumper.dump(memInfo));
                result = sb.toString();
            }
            return result;
        }

        /**
         * @return max heap size minus Java heap usage and allocated native heap.
         */
        static public long freeMemory() {
            long maxMemory = Runtime.getRuntime().maxMemory();
            long allocated = Runtime.getRuntime().totalMemory();
            long injavaUsage = allocated - Runtime.getRuntime().freeMemory();
            long nativeUsage = Debug.getNativeHeapAllocatedSize();
            // Result of maxMemory - Java heap in use - native allocated, e.g. 256 MB - 48 MB - 20
            // MB = 188 MB. Native allocations are subtracted from the same budget, so the result
            // can be negative.
            long currentFreeMem = (maxMemory - injavaUsage - nativeUsage);
            return currentFreeMem;
        }

        /**
         * Pushes the heap to exhaustion on purpose.
         */
        public static OutOfMemoryInfo runOutOfMemory(Context context) {
            // One megabyte per allocation, so the reached total is a whole number of megabytes.
            final int allocStepSize = 1024 * 1024;
            return getOutOfMemoryInfo(context, allocStepSize);
        }

        /**
         * Never returns null.
         */
        @NonNull
        private static OutOfMemoryInfo getOutOfMemoryInfo(Context context, int allocStepSize) {
            // Its error stays null only if the loop ends without OutOfMemoryError, which the loop
            // itself never does.
            OutOfMemoryInfo e = new OutOfMemoryInfo();
            List<byte[]> ll = new LinkedList<byte[]>();
            long max = 0;
            String details = null;
            try {
                // Allocates in fixed steps until the VM throws OutOfMemoryError. Every block stays
                // referenced from the list, so none can be collected mid-loop. The list goes out
                // of scope on return, which makes all of it collectable again.
                while (true) {
                    byte[] bytes = new byte[allocStepSize];
                    ll.add(bytes);
                    // If the OutOfMemoryError is thrown inside this call rather than by the
                    // allocation, details keeps the snapshot from the previous step. Either way it
                    // describes the last state that could still be formatted.
                    details = getMemoryInfo(context);
                    max += allocStepSize;
                    // With the 1 MB step used by runOutOfMemory this is true on every iteration,
                    // so one line is logged per megabyte. A smaller step would log only at
                    // whole-megabyte totals.
                    if (max % (1024 * 1024) == 0) {
                        Tracer.print(TextHelper.humanReadableByteCount(max));
                    }
                }
            } catch (OutOfMemoryError exception) {
                e.e = exception;
                e.details = details;
            }
            return e;
        }

        /**
         * Result of runOutOfMemory. It holds the error that ended the loop and the memory report
         * from the last completed step.
         */
        public static class OutOfMemoryInfo {
            String details;
            Throwable e;

            public String getInfo() {
                // The empty-string prefix makes a null details print as "null" instead of failing.
                return "" + details + '\n' + Dumper.dump(e);
            }
        }
    }


    /**
     * A snapshot of device facts taken at construction. The Build-derived fields are set by their
     * initializers before the constructor body runs.
     */
    public static class Device {
        String gl_es_version, model = android.os.Build.MODEL,
                manufacturer = android.os.Build.MANUFACTURER,
                os_version = android.os.Build.VERSION.RELEASE,
                android_api_version = android.os.Build.VERSION.SDK_INT + "",
                platform_name = android.os.Build.BOARD,
                build_id = android.os.Build.ID,
                display_build_id = android.os.Build.DISPLAY,
                product = android.os.Build.PRODUCT,
                device = android.os.Build.DEVICE,
                brand = android.os.Build.BRAND,
                bootloader = android.os.Build.BOOTLOADER,
                hardware = android.os.Build.HARDWARE,
                serial = android.os.Build.SERIAL,
                build_type, build_tags, build_fingerprint, radio_firmware_version,
                sys_conf, cpuinfo, screen_info;

        /**
         * Filled once by the constructor.
         */
        ArrayList<SimCard> sim_cards;
        ConfigurationInfo configuration_info;
        String[] architecture;
        String[] system_shared_libraries;
        ArrayList<String> system_available_features;
        ArrayList<Processor> processors;
        ArrayList<Application> installed_applications;


        String memoryInfo;
        /**
         * Holds ANDROID_ID.
         */
        String device_id;
        /**
         * True when any telephony feature is present.
         */
        boolean can_call_in_mobile_network;
        String wi_fi_mac;
        String telephony_id;
        String link_rate;
        /**
         * Taken from getNumCores.
         */
        int processor_count;

        public static String getFullInfo(Context context) {
            // Builds a new Device on each call, so every probe runs again, including the
            // installed-app scan.
            Device device = new Device(context);

            StringBuilder b = new StringBuilder();
            b
                    .append("model: ").append(device.model).append('\n')
                    .append("manufacturer: ").append(device.manufacturer).append('\n')
                    .append("os_version: ").append(device.os_version).append('\n')
                    .append("android_api_version: ").append(device.android_api_version).append('\n')
                    .append("platform_name: ").append(device.platform_name).append('\n')
                    .append("build_id: ").append(device.build_id).append('\n')
                    .append("display_build_id: ").append(device.display_build_id).append('\n')
                    .append("product: ").append(device.product).append('\n')
                    .append("brand: ").append(device.brand).append('\n')
                    .append("bootloader: ").append(device.bootloader).append('\n')
                    .append("hardware: ").append(device.hardware).append('\n')
                    .append("serial: ").append(device.serial).append('\n')
                    .append("build_type: ").append(device.build_type).append('\n')
                    .append("build_tags: ").append(device.build_tags).append('\n')
                    .append("build_fingerprint: ").append(device.build_fingerprint).append('\n')
                    .append("radio_firmware_version: ").append(device.radio_firmware_version).append('\n')
                    .append("sys_conf: ").append(device.sys_conf).append('\n')
                    .append("cpuinfo: ").append(device.cpuinfo).append('\n')
                    .append("screen_info: ").append(device.screen_info).append('\n')
                    .append("device_id: ").append(device.device_id).append('\n')
                    .append("can_call_in_mobile_network: ").append(device.can_call_in_mobile_network).append('\n')
                    .append("wi_fi_mac: ").append(device.wi_fi_mac).append('\n')
                    .append("telephony_id: ").append(device.telephony_id).append('\n')
                    .append("link_rate: ").append(device.link_rate).append('\n')
                    .append("processor_count: ").append(device.processor_count).append('\n')
                    .append("gl_es_version: ").append(device.gl_es_version).append('\n')
                    .append("sim_cards: ").append(Dumper.dump(device.sim_cards)).append('\n')
                    .append("configuration_info: ").append(device.configuration_info).append('\n')
                    .append("architecture: ").append(Dumper.dump(device.architecture)).append('\n')
                    .append("system_shared_libraries: ").append(Dumper.dump(device.system_shared_libraries)).append('\n')
                    .append("system_available_features: ").append(Dumper.dump(device.system_available_features)).append('\n')
                    .append("processors: ").append(Dumper.dump(device.processors)).append('\n')
                    .append("installed_applications: ").append(Dumper.dump(device.installed_applications)).append('\n')
                    .append("memoryInfo: ").append(device.memoryInfo).append('\n');
            return b.toString();
        }

        /**
         * Holds the phone number, operator name and SIM serial. All three are read from the
         * default TelephonyManager at construction.
         */
        public static class SimCard {
            String phone, operator, imei;

            public SimCard(Context context) {
                try {
                    this.phone = getPhoneNumber(context);
                } catch (SecurityException e) {
                    Tracer.e(e);
                }
                this.operator = getOperatorName(context);
                try {
                    this.imei = getPhoneSimImei(context);
                } catch (SecurityException e) {
                    Tracer.e(e);
                }
            }

            /**
             * Returns phone number linked to this SIM card
             */
            public static String getPhoneNumber(Context context) {
                TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getLine1Number can return null, and that null is passed through unchanged.
                String mPhoneNumber = tMgr.getLine1Number();
                return mPhoneNumber;
            }

            public static String getOperatorName(Context context) {
                TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Operator name of the current network.
                String s = tMgr.getNetworkOperatorName();
                return s;
            }

            /**
             * Returns the SIM card's serial number.
             */
            public static String getPhoneSimImei(Context context) {
                // Reads the SIM serial, which is stored in the imei field.
                TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                String mPhoneSim = tMgr.getSimSerialNumber();
                return mPhoneSim;
            }

            /**
             * Formats all three SIM fields on one line.
             */
            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("SimCard{");
                sb.append("phone='").append(phone).append('\'');
                sb.append(", operator='").append(operator).append('\'');
                sb.append(", imei='").append(imei).append('\'');
                sb.append('}');
                return sb.toString();
            }
        }

        public static class Processor {
            public Processor(File file) {
                // The name is "cpu" plus digits, as CpuFilter guarantees, so "cpu3" gives 3.
                this.cpu_number = Integer.parseInt(file.getName().replace("cpu", ""));
                this.frequency_min = TextHelper.removeInvisibleChars(readCPUFrequencyMin(cpu_number));
                // Each frequency is passed through removeInvisibleChars after reading.
                this.frequency_max = TextHelper.removeInvisibleChars(readCPUFrequencyMax(cpu_number));
                this.frequency_current = TextHelper.removeInvisibleChars(readCPUFrequencyCurrent(cpu_number));
            }

            int cpu_number;
            String frequency_min, frequency_max, frequency_current;

            /**
             * Prints the core number and all three frequency strings.
             */
            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("Processor{");
                sb.append("cpu_number=").append(cpu_number);
                sb.append(", frequency_min='").append(frequency_min).append('\'');
                sb.append(", frequency_max='").append(frequency_max).append('\'');
                sb.append(", frequency_current='").append(frequency_current).append('\'');
                sb.append('}');
                return sb.toString();
            }
        }


        /**
         * Label and package name of one installed application, as collected by
         * extractPureApplicationList.
         */
        public static class Application {
            public String appName, packageName;

            public Application(String appName, String packageName) {
                this.appName = appName;
                this.packageName = packageName;
            }

            /**
             * Lists the package name before the label.
             */
            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("Application{");
                sb.append("packageName='").append(packageName).append('\'');
                sb.append(", appName='").append(appName).append('\'');
                sb.append('}');
                return sb.toString();
            }
        }

        @SuppressLint("NewApi")
        public Device(Context context) {

            configuration_info = new ConfigurationInfo(context);
            architecture = OsVersionHelper.have(21) ? android.os.Build.SUPPORTED_ABIS :
                    new String[]{android.os.Build.CPU_ABI, android.os.Build.CPU_ABI2};

            // Build type, tags and fingerprint are copied here rather than in the field
            // initializers.
            build_type = android.os.Build.TYPE;
            build_tags = android.os.Build.TAGS;
            build_fingerprint = android.os.Build.FINGERPRINT;

            // Radio firmware version comes from Build.getRadioVersion.
            radio_firmware_version = android.os.Build.getRadioVersion();

            sys_conf = DeviceInfoHelper.getOsInfo();
            cpuinfo = DeviceInfoHelper.readCPUinfo();

            // Always exactly one entry, built from the default TelephonyManager.
            sim_cards = new ArrayList<SimCard>();
            sim_cards.add(new SimCard(context));

            device_id = DeviceInfoHelper.getDeviceId(context);

            can_call_in_mobile_network = DeviceInfoHelper.isMobilePhone(context);

            // Without ACCESS_WIFI_STATE the placeholder stays and the Wi-Fi manager is not
            // queried.
            wi_fi_mac = "(unknown)";
            if (PermissionHelper.has(context, "android.permission.ACCESS_WIFI_STATE")) {
                wi_fi_mac = DeviceInfoHelper.getWiFiMac(context);
            }

            // If getDeviceId throws SecurityException, the assignment never happens and the
            // placeholder remains.
            telephony_id = "(unknown)";
            try {
                telephony_id = DeviceInfoHelper.getTelephonyDeviceId(context);
            } catch (SecurityException e) {
                Tracer.e(e);
            }

            link_rate = "(unknown)";
            if (PermissionHelper.has(context, "android.permission.ACCESS_WIFI_STATE")) {
                link_rate = DeviceInfoHelper.getLinkRate(context);
            }

            // processor_count and the processors list are computed separately and can differ when
            // the CPU directory can't be listed.
            processor_count = DeviceInfoHelper.getNumCores();
            processors = new ArrayList<Processor>();


            File[] files = DeviceInfoHelper.getCpuFiles();
            // getCpuFiles can return null. The processor list is then left empty, while
            // processor_count reports 1.
            if (files != null) {
                for (File file : files) {
                    Processor p = new Processor(file);
                    processors.add(p);
                }
            }

            ActivityManager activityManager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            android.content.pm.ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

            // OpenGL ES version is taken from the device configuration info.
            gl_es_version = configurationInfo.getGlEsVersion();
            PackageManager packageManager = context.getPackageManager();

            system_shared_libraries = packageManager.getSystemSharedLibraryNames();
            system_available_features = new ArrayList<String>();

            FeatureInfo[] systemAvailableFeatures = packageManager.getSystemAvailableFeatures();
            // Iterated without a null check, unlike printFeaturesAndSharedLibraries.
            for (FeatureInfo fi : systemAvailableFeatures) {
                // Entries with a null or empty name are skipped, so only named features are
                // listed.
                if(!TextUtils.isEmpty(fi.name)) {
                    system_available_features.add(fi.name);
                }
            }

            // Takes the label-sorted list of named applications.
            installed_applications = extractPureApplicationList(context);

            // Uses the full form, which also queries ActivityManager.MemoryInfo.
            memoryInfo = " MemoryStat {\n" + MemoryStat.getMemoryInfo(context) + "\n}";
        }


        public static ArrayList<Application> extractPureApplicationList(Context context) {
            PackageManager packageManager = context.getPackageManager();
            // Requests applications with GET_META_DATA.
            List<ApplicationInfo> packageList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            // Keyed by label, so the list comes out sorted by label in String order, with
            // uppercase before lowercase. Apps sharing a label are ordered by package name.
            TreeMap<String, Application> tm = new TreeMap<String, Application>();
            for (ApplicationInfo info : packageList) {
                // Entries with an empty package name or an empty label are left out.
                if (!TextUtils.isEmpty(info.packageName)) {
                    CharSequence applicationLabel = packageManager.getApplicationLabel(info);
                    if (!TextUtils.isEmpty(applicationLabel)) {
                        String appName = applicationLabel.toString();
                        // The map key is the label followed by the package name.
                        tm.put(appName + '\u0000' + info.packageName, new Application(appName, info.packageName));
                    }
                }
            }
            Set<String> packageLabels = tm.keySet();
            ArrayList<Application> applicationList = new ArrayList<Application>();
            for (String packageLabel : packageLabels) {
                Application app = tm.get(packageLabel);
                applicationList.add(app);
            }
            return applicationList;
        }

        /**
         * Locale, mobile codes, font scale and screen metrics from the current resource
         * Configuration.
         */
        public static class ConfigurationInfo {
            String language, country, screen_size;
            int mcc, mnc;
            float font_scale;
            int screen_density;

            public ConfigurationInfo(Context context) {
                Locale loc;

                {
                    Configuration current = context.getResources().getConfiguration();
                    // Only the primary locale of the current configuration is used.
                    loc = current.locale;
                    // Language and country are copied from the locale as they are.
                    this.language = loc.getLanguage();
                    this.country = loc.getCountry();
                    // Copies the configuration's mcc and mnc unchanged.
                    this.mcc = current.mcc;
                    this.mnc = current.mnc;
                    // Font scale is stored as a float.
                    this.font_scale = current.fontScale;

                    // densityDpi is read only on API 17 and later. Earlier it stays 0.
                    if (OsVersionHelper.have(17)) {
                        this.screen_density = current.densityDpi;
                    }
                    // Width by height in dp, e.g. "360x640dp".
                    this.screen_size = current.screenWidthDp + "x" + current.screenHeightDp + "dp";
                }
            }

            /**
             * Prints every field, including a density of 0 on older APIs.
             */
            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder("ConfigurationInfo{");
                sb.append("language='").append(language).append('\'');
                sb.append(", country='").append(country).append('\'');
                sb.append(", mcc=").append(mcc);
                sb.append(", mnc=").append(mnc);
                sb.append(", font_scale=").append(font_scale);
                sb.append(", screen_density=").append(screen_density);
                sb.append(", screen_size='").append(screen_size).append('\'');
                sb.append('}');
                return sb.toString();
            }
        }
    }
}
