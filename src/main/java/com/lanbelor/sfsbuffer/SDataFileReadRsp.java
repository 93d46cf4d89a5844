/*
 * Holds one record read back from a buffer file: its payload, its metadata fields and the file
 * pointer that locates it, all filled in through package-level setters. The setters undo what
 * SDataFileStoreRq applied on write, so the deflaterMode passed here must match the one used when
 * storing.
 */
package com.lanbelor.sfsbuffer;

public class SDataFileReadRsp {
    private byte[] data;
    private String[] metadata;
    private SDataFilePointer filePointer;
    private int deflaterMode = 0;

    /**
     * 
     * @param deflaterMode - used for compress/decompress
     * @throws Exception
     */
    public SDataFileReadRsp(int deflaterMode) throws Exception {
        // -1 and 0 are accepted as well; only values above 0 make the setters decompress.
        if (deflaterMode < -1) {
            throw new Exception("Given DeflaterMode is < -1!");
        }
        this.deflaterMode = deflaterMode;
    }

    public byte[] data() {
        return data;
    }

    public String[] metadata() {
        return metadata;
    }

    public SDataFilePointer getFilePointer() {
        return filePointer;
    }

    void setData(byte[] data) throws Exception {
        if (deflaterMode > 0) {
            this.data = SBaseUtil.decompress(data);
        } else {
            this.data = data;
        }
    }
    
    /**
     * False until setData has run, as when only metadata was read.
     */
    public boolean isDataRead(){
        return data != null;
    }

    void setMetadata(byte[] metadata) throws Exception {
        if (SDataFileAccess.compressHeaders && deflaterMode > 0) {
            // Headers are inflated only when both compressHeaders is on and deflaterMode is above
            // 0, mirroring the write side; the regex escapes the literal "|*|" field separator.
            this.metadata = new String(SBaseUtil.decompress(metadata)).split("\\|\\*\\|");
        } else {
            this.metadata = new String(metadata).split("\\|\\*\\|");
        }
    }

    void setFilePointer(SDataFilePointer filePointer) {
        this.filePointer = filePointer;
    }

}
