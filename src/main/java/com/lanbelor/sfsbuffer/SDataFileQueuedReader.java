package com.lanbelor.sfsbuffer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.log4j.Logger;

/** 
 *	This is a Reader class for SDataFileAccess. <br>
 *  - create reader marker lock file in buffer dir <br>
 *  - read date marker to read new or old DataFiles <br>
 *  - start main loop with read of current Filepointer <br>
 *  	- if pointer is at the end of the file search next by Date File<br>
 *  - if main loop reaches end of file -> file is still used <br>
 *    and NO new data is available -> wait <br>
 *  <br>
 *  ***** REDAER IS NOT! THREADSAVE ******<br>
 *  you can use multiple instances of SDataFileQueuedReader in one JVM<br>
 *  - all reader must have different names<br>
 *  - you can change the name to reset current Reader<br>
 */
public abstract class SDataFileQueuedReader implements SDataFileListener {
    private static Logger logger = Logger.getLogger(SDataFileQueuedReader.class);

    private SDataFileAccess access;

    private SDataFileLock fsLock = null;

    private SDataFile dataFile = null;
    private long actDataFileMillis = 0;
    private int pointer = 0;
    private volatile boolean running = true;
    private boolean deleteBufferFileIfRead = false;
    private int maxWaitMillis = 0;
    private boolean readOnlyMetadata = false;
    private int readCount = 0;

    /**
     * writes position marker byte
     * @param access
     * @param readerName - unique name for a client
     * @param deleteBufferFileIfRead - delete the buffer file after it has been read completely (default:false)
     * @param maxWaitMillis - maximum time to wait for new data
     * @param readOnlyMetadata - read only metadata, data can be read with readData
     * @throws Exception
     */
    public SDataFileQueuedReader(SDataFileAccess access, String readerName, boolean deleteBufferFileIfRead, int maxWaitMillis, boolean readOnlyMetadata)
            throws Exception {
        init(access, readerName, deleteBufferFileIfRead, maxWaitMillis, readOnlyMetadata);
    }

    /**
     * writes position marker byte
     * @param access
     * @param readerName - unique name for a client
     * @param deleteBufferFileIfRead - delete the buffer file after it has been read completely (default:false)
     * @param maxWaitMillis - maximum time to wait for new data
     * @throws Exception
     */
    public SDataFileQueuedReader(SDataFileAccess access, String readerName, boolean deleteBufferFileIfRead, int maxWaitMillis) throws Exception {
        init(access, readerName, deleteBufferFileIfRead, maxWaitMillis, false);
    }

    /**
     * writes position marker byte
     * @param access
     * @param readerName - unique name for a client
     * @param deleteBufferFileIfRead - delete the buffer file after it has been read completely (default:false)
     * @param readOnlyMetadata - read only metadata, data can be read with readData
     * maxWaitMillis is 500
     * @throws Exception
     */
    public SDataFileQueuedReader(SDataFileAccess access, String readerName, boolean deleteBufferFileIfRead, boolean readOnlyMetadata) throws Exception {
        init(access, readerName, deleteBufferFileIfRead, 500, readOnlyMetadata);
    }

    /**
     * writes position marker byte
     * @param access
     * @param readerName - unique name for a client
     * deleteBufferFileIfRead is false, maxWaitMillis is 500
     * @throws Exception
     */
    public SDataFileQueuedReader(SDataFileAccess access, String readerName) throws Exception {
        init(access, readerName, false, 500, false);
    }

    /**
     * Shared by all constructors. The constructor does not return until the read loop ends: it
     * waits until a data file exists, then runs read() itself, so next() is already called during
     * construction.
     */
    private void init(SDataFileAccess access, String readerName, boolean deleteBufferFileIfRead, int maxWaitMillis, boolean readOnlyMetadata)
            throws Exception {
        if (access == null) {
            throw new IllegalArgumentException("given access is null");
        }
        // wait(0) would block with no timeout and a negative value makes wait() throw, hence the
        // lower bound of 1 ms.
        if (maxWaitMillis < 1) {
            throw new IllegalArgumentException("given maxWaitMillis is smaller than 1, it must be greater than 1");
        }
        this.access = access;
        this.maxWaitMillis = maxWaitMillis;
        this.deleteBufferFileIfRead = deleteBufferFileIfRead;
        this.readOnlyMetadata = readOnlyMetadata;
        // One marker file per reader name in the write dir. It holds "dataFileName,pointer" and
        // outlives the process, so a reader with the same name resumes where it stopped.
        File readerMarker = new File(access.getWriteDir(), "Reader." + readerName);
        logger.debug("create for :" + readerMarker.getAbsolutePath());
        fsLock = new SDataFileLock(readerMarker);
        fsLock.tryLockFileForced();
        // Registered before the first wait so that endWriteFile can wake this reader while it
        // waits for the first data file.
        access.addListener(this);

        while (true) {
            logger.debug("DataFile is NULL - wait for writes");
            initDataFile();
            if (dataFile != null) {
                break;
            }
            waitFor();
        }
        logger.debug("new ReaderPos :" + dataFile.getDataFile().getName() + "/" + pointer);
        read();
    }

    /**
     * An empty marker means a new reader: it takes the oldest data file and stores pointer 0.
     * Otherwise the timestamp before '#' in the stored file name and the stored pointer give the
     * file and offset to resume from.
     */
    public void initDataFile() throws Exception {
        String marker = new String(fsLock.readFile());
        if (marker.trim().length() == 0) {
            logger.info("NO marker found start with first file");
            setDataFile(true);
            if (dataFile == null) {
                return;
            }
            fsLock.writeFile((dataFile.getDataFile().getName() + ",0").getBytes());
        } else {
            String[] markerFields = marker.split(",");
            // A name without '#' makes substring throw.
            actDataFileMillis = dateFormat.parse(markerFields[0].substring(0, markerFields[0].indexOf("#"))).getTime();
            logger.info("OLD marker found :" + marker);
            pointer = Integer.parseInt(markerFields[1]);
            // A file deleted once it was read to its end: resume at the start of the next one.
            if (!new File(access.getWriteDir(), markerFields[0]).exists()) {
                pointer = 0;
                setDataFile(true);
                return;
            }
            setDataFile(false);
        }
    }

    /**
     * used if you set readOnlyMetadata = true
     * @param rsp
     * @return
     * @throws Exception
     */
    public byte[] readData(SDataFileReadRsp rsp) throws Exception {
        // Reads from the data file open right now, so call it from next() for the record just
        // delivered. Once the reader has moved on, it reads from the new file.
        return dataFile.readDataOnly(rsp);
    }

    private int readError = 0;

    /**
     * Runs until exitReader clears running, then closes the reader. An exception from next(), or
     * the 11th read failure in a row, also leaves the loop and closes the reader.
     */
    public void read() throws Exception {
        SDataFileReadRsp rsp = null;
        try {
            while (running) {
                try {
                    if (readOnlyMetadata) {
                        rsp = dataFile.readMetadata(new SDataFilePointer(dataFile.getDataFile().getName(), pointer, -1));
                    } else {
                        rsp = dataFile.readAll(new SDataFilePointer(dataFile.getDataFile().getName(), pointer, -1));
                    }
                    // Only failures in a row count; any successful read resets the counter.
                    readError = 0;
                } catch (Exception e) {
                    logger.warn("Strange reader error :" + e + ", readError :" + readError);
                    readError++;
                    // Up to 10 failures in a row are retried; the 11th is rethrown.
                    if (readError > 10) {
                        throw e;
                    }
                    // From the third failure on, sleep 10 ms per failure: 30 ms at readError 3, up to
                    // 100 ms at 10.
                    if (readError > 2) {
                        // cool down                     
                        Thread.sleep(10 * readError);
                    }
                    continue;
                }
                // null means the current file is fully read. It is closed and dropped, so setDataFile
                // waits for the first file with a timestamp later than actDataFileMillis, and reading
                // restarts at offset 0. The marker keeps the old file until the first record of the new
                // one is read.
                if (rsp == null) {
                    logger.debug("END OF BUFFER FILE - search next one");
                    endOfBufferFile(access, dataFile);
                    dataFile.close();
                    if (deleteBufferFileIfRead) {
                        boolean deleted = dataFile.getDataFile().delete();
                        logger.info("END OF BUFFER FILE - deleteBufferFileIfRead is TRUE - deleted :" + deleted);
                    }
                    dataFile = null;
                    setDataFile(true);
                    pointer = 0; // start beginning
                    continue;
                }
                // Length -1 means no complete record follows yet. Wait up to maxWaitMillis or until a
                // writer notifies. The return value of noMoreDataAvailable is not used.
                if (rsp.getFilePointer().len() == -1) {
                    logger.debug("NO NEW DATA - wait for new one");
                    noMoreDataAvailable(access, dataFile);
                    waitFor();
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("next FILE is :" + dataFile.getDataFile().getName() + "/from:" + pointer + ",len:" + rsp.getFilePointer().len()
                            + ", getHighestWriteFinshStartPos " + dataFile.getHighestWriteFinishStartPos());
                }
                next(rsp);
                // The next record starts one byte after this one: pointer 100 with len 40 gives 141.
                pointer = pointer + rsp.getFilePointer().len() + 1;
                // Stored only after next() returned, so a record whose next() throws is delivered
                // again after a restart.
                fsLock.writeFile((dataFile.getDataFile().getName() + "," + pointer).getBytes());
                readCount++;
            }
        } finally {
            closeReader();
        }
    }

    private volatile boolean resetReader = false;

    /**
     * stops the reader; if resetReader is true the marker is deleted from the buffer dir on close
     * @param resetReader
     */
    public void exitReader(boolean resetReader) {
        // Takes effect at the top of the next loop pass, after the current next() or after the
        // current wait of at most maxWaitMillis.
        this.resetReader = resetReader;
        running = false;
    }

    /**
     * A notify sent before the wait starts is lost. The timeout keeps the reader polling at least
     * every maxWaitMillis.
     */
    private void waitFor() throws InterruptedException {
        synchronized (this) {
            logger.debug("No more data available - stop");
                // will be notify if new data available
                wait(maxWaitMillis);
        }
    }

    /**
     * Wakes one thread waiting on this reader. Called from endWriteFile on every completed write.
     */
    private void haveMore() {
            synchronized (this) {
                logger.debug("NEW data available - start");
                    notify();
            }
    }

    public abstract void next(SDataFileReadRsp rsp) throws Exception;

    /**
     * default do NOTHING<br>
     * called after buffer file completed
     * @param access 
     * @param df - buffer file - if set file reached the end of Filesize
     */
    protected void endOfBufferFile(SDataFileAccess access, SDataFile df) {
        // do nothing, overwrite if you want to do something else
    }

    /**
     * called if currently no data available<br>
     * default do NOTHING, overwrite if you want to do something else
     * @param access
     * @param df
     */
    protected boolean noMoreDataAvailable(SDataFileAccess access, SDataFile df) {
        return true;
    }

    /**
     * Format of the timestamp prefix before '#' in data file names. It is used both for the marker
     * and for ordering the files.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

    /**
     * With newOne, picks the first file later than actDataFileMillis. Otherwise it picks the file
     * whose timestamp equals it. If none matches, it waits and tries again, so it returns only
     * once a file is found.
     */
    public void setDataFile(boolean newOne) throws Exception {
        long stop = System.currentTimeMillis();

        do {
            final ArrayList<File> files = new ArrayList<File>();
            // The filter collects matching files into the list and accepts none, so the returned array
            // is not used.
            access.getWriteDir().listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                        if (pathname.getName().endsWith(".data")) {
                            files.add(pathname);
                        }
                        return false;
                    }
            });
            // Oldest first by parsed timestamp, not by name. A name that does not parse throws a
            // RuntimeException.
            Collections.sort(files, new Comparator<File>() {

                        public int compare(File o1, File o2) {
                            try {
                                long m1 = dateFormat.parse(o1.getName().substring(0, o1.getName().indexOf("#"))).getTime();
                                long m2 = dateFormat.parse(o2.getName().substring(0, o2.getName().indexOf("#"))).getTime();
                                if (m1 == m2) {
                                    return 0;
                                }
                                if (m1 >= m2) {
                                    return 1;
                                }
                                return -1;
                            } catch (ParseException e) {
                                throw new RuntimeException(e);
                            }
                        }

                    });
            for (File f : files) {
                long m1 = dateFormat.parse(f.getName().substring(0, f.getName().indexOf("#"))).getTime();
                // Strictly later, so the current file itself is never picked again.
                if (newOne && actDataFileMillis < m1) {
                    dataFile = new SDataFile(access, f, true);
                    actDataFileMillis = m1;
                    break;
                } else if (!newOne && actDataFileMillis == m1) {
                    dataFile = new SDataFile(access, f, true);
                    actDataFileMillis = m1;
                    break;
                }
            }
            if (dataFile != null) {
                logger.info("new actDataFile is :" + dataFile.getDataFile().getAbsolutePath() + ", done in :" + (System.currentTimeMillis() - stop));
            } else {
                logger.info("NO actDataFile fouund ");
                waitFor();
            }
        } while (dataFile == null);
    }

    /**
     * Any completed write wakes the reader, whichever file it went to.
     */
    @Override
    public void endWriteFile(SDataFile actDataFile, SDataFileStoreRq rq, SDataFilePointer pointer) {
        haveMore();
    }

    public long readCount() {
        return readCount;
    }

    /**
     * The listener is removed first, so no notification arrives after close. With resetReader the
     * marker file is deleted, and a reader with the same name starts again from the oldest data
     * file.
     */
    public void closeReader() throws IOException {
        access.removeListener(this);
        dataFile.close();
        fsLock.releaseFileLock();
        if (resetReader) {
            boolean removed = fsLock.getFile().delete();
            if (!removed) {
                logger.warn("Unable to remove file :" + fsLock.getFile().getAbsolutePath());
            }
        }
    }
}
