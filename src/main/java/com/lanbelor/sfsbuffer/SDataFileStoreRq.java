/*
 * Builds a write request: the payload is compressed with deflaterMode as soon as the request is
 * constructed, while the metadata fields stay as strings until metadataToByteA joins them with
 * "|*|" and, if SDataFileAccess.compressHeaders is set, compresses them too. uncompressedSize
 * starts as the raw payload length and gains the metadata byte length inside metadataToByteA, so
 * getUncompressedSize covers metadata only after that call. forceWrite and writeHeader are carried
 * unchanged for the writer.
 */
package com.lanbelor.sfsbuffer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SDataFileStoreRq {
    private byte[] data;
    private String[] metadata;
    private int deflaterMode;
    private boolean forceWrite;
    private static final byte[] empty = new byte[0];

    private int uncompressedSize = 0;
    private boolean writeHeader = true;

    /**
     * store request without metadata and without compression
     * @param data
     * @param forceWrite
     * @throws Exception 
     */
    public SDataFileStoreRq(byte[] data, boolean forceWrite) throws Exception {
        // Casting null to String[] passes it as the whole varargs array, so metadata stays null
        // and metadataToByteA later yields the empty array.
        init(data, 0, forceWrite, (String[]) null);
    }

    /**
     * store request without compression
     * @param data
     * @param forceWrite
     * @param metadata
     * @throws Exception 
     */
    public SDataFileStoreRq(byte[] data, boolean forceWrite, String... metadata) throws Exception {
        init(data, 0, forceWrite, metadata);
    }

    /**
     * store request, data is compressed with the given deflaterMode
     * @param data
     * @param deflaterMode
     * @param forceWrite
     * @param metadata
     * @throws Exception 
     */
    public SDataFileStoreRq(byte[] data, int deflaterMode, boolean forceWrite, String... metadata) throws Exception {
        init(data, deflaterMode, forceWrite, metadata);
    }

    /**
     * store request, the whole stream is read into memory first
     * @param in
     * @param deflaterMode
     * @param forceWrite
     * @param metadata
     */
    public SDataFileStoreRq(InputStream in, int deflaterMode, boolean forceWrite, String... metadata) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SBaseUtil.copyInOut(in, out);
        init(out.toByteArray(), deflaterMode, forceWrite, metadata);
    }

    private void init(byte[] data, int deflaterMode, boolean forceWrite, String... metadata) throws Exception {
        if (data == null) {
            throw new Exception("Given Data is NULL!");
        }
        this.metadata = metadata;
        this.deflaterMode = deflaterMode;
        this.forceWrite = forceWrite;
        // Recorded before compression, e.g. 1000 raw bytes count as 1000 even if they deflate to
        // 300.
        this.uncompressedSize = data.length;
        this.data = SBaseUtil.compress(data, deflaterMode);
    }

    public byte[] data() {
        return data;
    }

    public String[] metadata() {
        return metadata;
    }

    public int deflaterMode() {
        return deflaterMode;
    }

    public boolean isForceWrite() {
        return forceWrite;
    }

    byte[] metadataToByteA() throws Exception {
        if (metadata == null) {
            // A null metadata array adds nothing to uncompressedSize and writes zero header bytes.
            return empty;
        }
        byte[] b = metadataToString(metadata).getBytes();
        // Raw header length is added before any compression.
        uncompressedSize += b.length;
        if (SDataFileAccess.compressHeaders) {
            return SBaseUtil.compress(b, deflaterMode);
        }
        return b;
    }

    public static String metadataToString(String[] metadata) {
        if (metadata == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < metadata.length; i++) {
            String m = metadata[i];
            // The separator goes only between fields: {"a","b","c"} becomes "a|*|b|*|c", a single
            // field has none, and an empty array gives "".
            if (i < metadata.length - 1) {
                sb.append(m + "|*|");
            } else {
                sb.append(m);
            }
        }
        return sb.toString();
    }

    int getUncompressedSize() {
        return uncompressedSize;
    }

    public boolean isWriteHeader() {
        return writeHeader;
    }

    public void setWriteHeader(boolean writeHeader) {
        this.writeHeader = writeHeader;
    }

}
