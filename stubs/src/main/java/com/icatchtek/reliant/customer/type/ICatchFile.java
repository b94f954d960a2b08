/*
 * Stand-in for the iCatch SDK's camera file: a file on the camera's card, by name and size.
 */
package com.icatchtek.reliant.customer.type;

public class ICatchFile {
    private final String fileName;
    private final long fileSize;

    public ICatchFile(String fileName, long fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String toString() {
        return fileName;
    }
}
