/*
 * Holds one immutable set of settings: a directory, commit timing, a segment-close delay, a
 * segment-creation string, and buffer-file limits. The single constructor assigns every field and
 * the class exposes only getters, so the values are fixed once built.
 */
package com.lanbelor.translog.lucene;

import com.lanbelor.sfsbuffer.SBaseUtil;

public class STLLuceneCfg{

    private String dir = null;
    private boolean useCommitThread = true;
    private long commitMillis = 500;
    private int closeSegmentDelay = 500;
    private long noCommitMillis = 3000;
    private String segmentCreation = null;
    private int bufferFileSizeMB = 100;
    private int maxConcurrentBufferWriters = 1000;

    /**
     * The commit and no-commit periods arrive as int and are widened to long on assignment, so no
     * overflow can occur here.
     */
    public STLLuceneCfg(String dir,
                        boolean useCommitThread,
                        int commitMillis,
                        int noCommitMillis,
                        int closeSegmentDelay,
                        String segmentCreation,
                        int bufferFileSizeMB,
                        int maxConcurrentBufferWriters) throws Exception{
       
        // The stored directory is whatever SBaseUtil.parsePath returns, not the raw argument;
        // anything it throws escapes the constructor.
        this.dir = SBaseUtil.parsePath(dir);
        this.useCommitThread = useCommitThread;
        this.commitMillis = commitMillis;
        this.noCommitMillis = noCommitMillis;
        this.segmentCreation = segmentCreation;
        this.closeSegmentDelay = closeSegmentDelay;
        this.maxConcurrentBufferWriters = maxConcurrentBufferWriters;
        this.bufferFileSizeMB = bufferFileSizeMB;
    }



    /**
     * The stored value is an int, widened to long on return.
     */
    public long closeSegmentDelay(){
        return closeSegmentDelay;
    }

    public String segmentCreation(){
        return segmentCreation;
    }

    public long getCommitMillis() {
        return commitMillis;
    }

    public long getNoCommitMillis() {
        return noCommitMillis;
    }

    public boolean isUseCommitThread(){
        return useCommitThread;
    }

    public String getDir() {
        return dir;
    }

    public int getBufferFileSizeMB() {
        return bufferFileSizeMB;
    }


    public int getMaxConcurrentBufferWriters() {
        return maxConcurrentBufferWriters;
    }
}
