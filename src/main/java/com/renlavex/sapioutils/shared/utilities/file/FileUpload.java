/*
 * Holds an uploaded file's path and raw bytes, and derives a java.io.File and its name from the
 * path once, in the constructor.
 */
package com.renlavex.sapioutils.shared.utilities.file;

import java.io.File;

public class FileUpload {
    private String filePath;
    private byte[] fileBytes;
    private String fileName;
    private File file;

    public FileUpload(String filePath, byte[] fileBytes){
        this.filePath = filePath;
        this.fileBytes = fileBytes;
        this.file = new File(filePath);
        // getName keeps only the last path segment, so "docs/report.pdf" yields "report.pdf".
        this.fileName = file.getName();
    }

    public String getFilePath(){
        return this.filePath;
    }

    public byte[] getFileBytes(){
        return this.fileBytes;
    }

    public String getFileName(){
        return this.fileName;
    }

    public File getFile(){
        return this.file;
    }
}
