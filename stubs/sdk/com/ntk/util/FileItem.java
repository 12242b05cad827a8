// Stand-in for the NVTK dashcam SDK's FileItem, written from this project's calls.
package com.ntk.util;

public class FileItem {
    /** File name, e.g. 20200101120000_0001.MP4. */
    public String NAME;
    /** Path on the card, e.g. A:\CARDV\MOVIE\20200101120000_0001.MP4. */
    public String FPATH;
    /** Byte length as text. */
    public String SIZE;

    public FileItem(String name, String fpath, String size) {
        NAME = name;
        FPATH = fpath;
        SIZE = size;
    }

    /** HTTP address of the file on the dashcam: "A:" becomes the rescue.dashcam address. */
    public String getIllegalPath() {
        String address = System.getProperty("rescue.dashcam", "http://192.168.1.254").replaceAll("/+$", "");
        String path = FPATH.startsWith("A:") ? FPATH.substring(2) : FPATH;
        return address + path.replace('\\', '/');
    }
}
