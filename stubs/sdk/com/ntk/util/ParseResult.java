// Stand-in for the NVTK dashcam SDK's ParseResult, written from this project's calls.
package com.ntk.util;

import java.util.ArrayList;

public class ParseResult {
    private final ArrayList<FileItem> fileItemList;

    public ParseResult(ArrayList<FileItem> fileItemList) {
        this.fileItemList = fileItemList;
    }

    public ArrayList<FileItem> getFileItemList() {
        return fileItemList;
    }
}
