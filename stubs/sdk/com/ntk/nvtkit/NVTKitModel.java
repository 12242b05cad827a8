// Stand-in for the NVTK dashcam SDK's NVTKitModel, written from this project's calls.
// The dashcam's SD card is the folder named by the setting rescue.dashcam.card; without the setting
// no dashcam is reachable and every call answers null. The device settings live in the properties
// file NVTK_SETTINGS.properties in that folder (not listed as a card file).
package com.ntk.nvtkit;

import com.ntk.util.FileItem;
import com.ntk.util.ParseResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Each call first finds the card folder through card(), so without the setting, or with it naming
 * no folder, calls answer null; qryCardStatus tells those two cases apart with null and "0".
 * Device settings are reread from the properties file on every query, and put and save write them
 * back whole after each change, sharing the class lock with settings(); qryDeviceStatus gives "1"
 * for an unset key. Card files appear as FPATHs of the form A:\folder\name, listed depth-first in
 * sorted order. delFileFromUrl maps an FPATH back to a file and refuses any path outside the card
 * or to the settings file. takePhoto works only in mode 0 and names each photo time_NNNN.JPG with
 * the first free number, for example 20200101120000_0002.JPG when _0001 exists.
 */
public final class NVTKitModel {
    private static final String OK = "0";
    private static final String SETTINGS = "NVTK_SETTINGS.properties";
    private static final String AUDIO = "2007";
    private static final String DATE_STAMP = "2008";
    /** An 8x8 grey JPEG: what the stand-in's lens sees. */
    private static final String PHOTO = "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwg"
            + "JC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/wAALCAAIAAgBAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QA"
            + "tRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RF"
            + "RkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW"
            + "19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/ACv/2Q==";

    private static volatile int mode = 1;
    private static volatile boolean recording;

    private NVTKitModel() {
    }

    /** "1" card inserted, "0" no card, null no dashcam reachable. */
    public static String qryCardStatus() {
        String card = System.getProperty("rescue.dashcam.card");
        if (card == null) return null;
        return new File(card).isDirectory() ? "1" : "0";
    }

    /** 0 photo, 1 movie, 2 playback. */
    public static String changeMode(int newMode) {
        if (card() == null) return null;
        if (newMode != 1) recording = false;
        mode = newMode;
        return OK;
    }

    public static String recordStart() {
        if (card() == null) return null;
        recording = true;
        return OK;
    }

    public static String recordStop() {
        if (card() == null) return null;
        recording = false;
        return OK;
    }

    public static ParseResult getFileList() {
        File card = card();
        if (card == null) return null;
        ArrayList<FileItem> items = new ArrayList<>();
        list(card, "A:", items);
        return new ParseResult(items);
    }

    private static void list(File dir, String fpath, ArrayList<FileItem> items) {
        File[] files = dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File file : files) {
            String path = fpath + "\\" + file.getName();
            if (file.isDirectory()) {
                list(file, path, items);
            } else if (!path.equals("A:\\" + SETTINGS)) {
                items.add(new FileItem(file.getName(), path, String.valueOf(file.length())));
            }
        }
    }

    /** Deletes the file whose FPATH is given URL-encoded (ISO-8859-1); answers that FPATH. */
    public static String delFileFromUrl(String encodedPath) {
        File card = card();
        if (card == null) return null;
        try {
            String fpath = URLDecoder.decode(encodedPath, "ISO-8859-1");
            if (!fpath.startsWith("A:\\")) return null;
            File file = new File(card, fpath.substring(3).replace('\\', File.separatorChar));
            if (!file.getCanonicalPath().startsWith(card.getCanonicalPath() + File.separator)) return null;
            if (file.getName().equals(SETTINGS) || !file.isFile() || !file.delete()) return null;
            return fpath;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Empties the card; the device settings stay. */
    public static String devFormatStorage(String param) {
        File card = card();
        if (card == null) return null;
        File[] files = card.listFiles();
        if (files == null) return null;
        for (File file : files) {
            if (!file.getName().equals(SETTINGS)) delete(file);
        }
        return OK;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** Takes a photo into the card's CARDV\PHOTO folder; answers its NAME and FPATH. */
    public static Map<String, String> takePhoto() {
        File card = card();
        if (card == null || mode != 0) return null;
        File folder = new File(card, "CARDV" + File.separator + "PHOTO");
        if (!folder.isDirectory() && !folder.mkdirs()) return null;
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        File photo;
        int number = 1;
        do {
            photo = new File(folder, String.format(Locale.US, "%s_%04d.JPG", time, number++));
        } while (photo.exists());
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(Base64.getDecoder().decode(PHOTO));
        } catch (IOException e) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        result.put("NAME", photo.getName());
        result.put("FPATH", "A:\\CARDV\\PHOTO\\" + photo.getName());
        return result;
    }

    /** "2007" audio and "2008" date stamp, each "0" or "1". */
    public static Map<String, String> qryDeviceStatus() {
        Properties settings = settings();
        if (settings == null) return null;
        Map<String, String> status = new HashMap<>();
        status.put(AUDIO, settings.getProperty(AUDIO, "1"));
        status.put(DATE_STAMP, settings.getProperty(DATE_STAMP, "1"));
        return status;
    }

    public static String setMovieAudio(boolean on) {
        return put(AUDIO, on ? "1" : "0");
    }

    public static String setMovieDTOSD(boolean on) {
        return put(DATE_STAMP, on ? "1" : "0");
    }

    public static String qryFWVersion() {
        return card() == null ? null : "NVTK-STANDIN-1.0";
    }

    public static String netSetSSID(String ssid) {
        return put("ssid", ssid);
    }

    public static String netSetPassword(String password) {
        return put("password", password);
    }

    /** There is no Wi-Fi link to drop; the new SSID and password are what the settings hold. */
    public static String netReConnect() {
        return card() == null ? null : OK;
    }

    /** Settings back to their defaults. */
    public static String devSysReset() {
        File card = card();
        if (card == null) return null;
        File file = new File(card, SETTINGS);
        return !file.exists() || file.delete() ? OK : null;
    }

    /** Every change is written when it is made; this writes the settings file once more. */
    public static String devSaveAllSettings() {
        Properties settings = settings();
        return settings == null ? null : save(settings);
    }

    private static File card() {
        String card = System.getProperty("rescue.dashcam.card");
        if (card == null) return null;
        File folder = new File(card);
        return folder.isDirectory() ? folder : null;
    }

    private static synchronized Properties settings() {
        File card = card();
        if (card == null) return null;
        Properties settings = new Properties();
        File file = new File(card, SETTINGS);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                return null;
            }
        }
        return settings;
    }

    private static synchronized String save(Properties settings) {
        File card = card();
        if (card == null) return null;
        try (OutputStream out = new FileOutputStream(new File(card, SETTINGS))) {
            settings.store(out, "dashcam settings");
            return OK;
        } catch (IOException e) {
            return null;
        }
    }

    private static synchronized String put(String key, String value) {
        Properties settings = settings();
        if (settings == null) return null;
        settings.setProperty(key, value);
        return save(settings);
    }
}
