package com.lanbelor.sfsbuffer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * One instance exists per write directory, name and mode, shared through the static accessMap.
 * Writes go to the current data file, which is replaced by a new pool buffer file once it reports
 * being full.
 */
public final class SDataFileAccess{
	private static Logger l = Logger.getLogger(SDataFileAccess.class);
	private Semaphore codecSemaphore = null;
	private int dataFileSizeMB = 10;
	private int maxConcurrentWriters = 10;
	private File baseStlDir = null;
	private File writeDir = null;
	private BufferFilePool bufferPool = null;
	private SDataFile actDataFile = null;
	/**
	 * Static lock shared by all instances; it guards accessMap only, not the data files.
	 */
	private static ReentrantReadWriteLock lockAccess = new ReentrantReadWriteLock();
	/**
	 * Key is the absolute writeDir path + name + readOnly, e.g. "/buf" + "q1" + false gives
	 * "/bufq1false". A read-only and a read/write access to the same name are therefore separate
	 * instances.
	 */
	private static HashMap <String,SDataFileAccess>  accessMap= new HashMap<String,SDataFileAccess> ();
	static  boolean compressHeaders = true;
	private boolean readOnly = false;
	private boolean isClosed = false;

	/**
	 * I open an access to the FileBuffer. If not read only and no BufferFilePool exists, I create a new one,
	 * otherwise I use the existing BufferFilePool
	 * @param baseStlDir: where to create the abstract Representation of the Buffer-Directory in
	 * @param writeDir: where to write the Data in to
	 * @param dataFileSizeMB: max DataFileSize to store the BufferFile, at this size a new One will be used
	 * @param dynFileSize
	 * @param maxConcurrentWriters
	 * @param minCnt
	 * @param extendCnt
	 * @param extendWait
	 * @param initCnt
	 * @param readOnly : open only to READ  True/False
	 * @throws Exception
	 */
	private SDataFileAccess(final File baseStlDir, final File writeDir, final int dataFileSizeMB, final boolean dynFileSize, final int maxConcurrentWriters, int minCnt, int extendCnt,int extendWait, int initCnt, boolean readOnly) throws Exception {
		this.dataFileSizeMB = dataFileSizeMB;
		this.readOnly = readOnly;
		this.maxConcurrentWriters = maxConcurrentWriters;
		// Fair semaphore, so permits handed out through getCodecSemaphore go in arrival order.
		this.codecSemaphore = new Semaphore(maxConcurrentWriters, true);
		this.baseStlDir = baseStlDir;
		this.writeDir = writeDir;
		// Read-only instances never get a pool. Every method that synchronizes on bufferPool calls
		// checkWriteAllowd first, so it throws before touching the null pool.
		if ( !readOnly ){
			// Reuse the pool already registered for baseStlDir. Only when none exists is a new one
			// built, and readOnly is always false at that point.
			this.bufferPool = BufferFilePool.getPool(baseStlDir, dataFileSizeMB, dynFileSize);
			if ( this.bufferPool == null ){
				this.bufferPool = new BufferFilePool(baseStlDir, dataFileSizeMB, dynFileSize, minCnt, extendCnt, extendWait, initCnt, readOnly );
			}
		}
	}

	/**         
	 * I return the already loaded SDataFileAccess-Instance for the given writeDir, name and mode
	 * @param writeDir:  Path to the storage Dir for all the data files
	 * @param name: name of the access
	 * @param readOnly: mode the access was opened with
	 * @return: I return the loaded SDataFileAccess-Instance or null if none is loaded
	 * @throws Exception
	 */
	public static SDataFileAccess accessLoaded( final File writeDir, final String name, boolean readOnly ) throws Exception{
		if (name == null) throw new IllegalArgumentException("given name is null");
		if (writeDir == null) throw new IllegalArgumentException("given writeDir is null");
		lockAccess.readLock().lock();
		try{
			return accessMap.get( writeDir.getAbsolutePath() + name + readOnly ); 
		}finally{
			lockAccess.readLock().unlock();
		}
	}

	/**         
	 * I return the SDataFileAccess-Instance for the given name to READ
	 * @param name: name of the access
	 * @param baseStlDir, :  Path to the storage Dir for all the data files
	 * @param writeDir:  Path to the storage Dir for the write DataFiles
	 * @return: I return the SDataFileAccess-Instance to READ
	 * @throws Exception
	 */
	public static SDataFileAccess accessReadOnly( final String name, 
			final File baseStlDir, final File writeDir ) throws Exception{
		// For read-only access no pool is built, so of these values only the size (100) and writer
		// count (1000) are stored.
		return access( name, baseStlDir, writeDir, 100, true, 1000, 3, 2, 0, 5, true );
	}

	/**         
	 * I return the SDataFileAccess-Instance for the given name to READ/WRITE
	 * @param name: name of the access
	 * @param baseStlDir, :  Path to the storage Dir for all the data files
	 * @param writeDir:  Path to the storage Dir for all the data files
	 * @param dataFileSizeMB, : new data file size for the storage DataFiles
	 * @param maxConcurrentWriters: max parallel write access 
	 * @return: I return the existing or created new SDataFileAccess-Instance
	 * @throws Exception
	 */
	public static SDataFileAccess accessReadWrite(final String name, 
			final File baseStlDir, final File writeDir, 
			final int dataFileSizeMB, final int maxConcurrentWriters) throws Exception{
		// Read/write defaults: dynamic file size with pool counts minCnt 2, extendCnt 2,
		// extendWait 0, initCnt 4.
		return access( name, baseStlDir, writeDir, dataFileSizeMB, true, maxConcurrentWriters, 2, 2, 0, 4, false );
	}

	/**         
	 * I return the SDataFileAccess-Instance for the given name to READ/WRITE,
	 * If the Access is already loaded, I return it
	 * @param name: name of the access
	 * @param writeDir:  Path to the storage Dir for the write DataFiles
	 * @param dataFileSizeMB, : new data file size for the storage DataFiles
	 * @param maxConcurrentWriters: max parallel write access 
	 * @return: I return the existing or created new SDataFileAccess-Instance
	 * @throws Exception
	 */
	public static SDataFileAccess access( final String name, final File baseStlDir, final File writeDir, final int dataFileSizeMB, final boolean dynFileSize, final int maxConcurrentWriters, int minCnt, int extendCnt,int extendWait, int initCnt) throws Exception{
		// This overload always opens read/write.
		return access( name, baseStlDir, writeDir, dataFileSizeMB, dynFileSize, maxConcurrentWriters, minCnt, extendCnt, extendWait, initCnt, false );
	}
	
	/**         
	 * I return the SDataFileAccess-Instance for the given name,
	 * If the Access is already loaded, I return it
	 * @param name: name of the access
	 * @param baseStlDir, :  Path to the storage Dir for all the data files
	 * @param writeDir:  Path to the storage Dir for the write DataFiles
	 * @param dataFileSizeMB, : new data file size for the storage DataFiles
	 * @param maxConcurrentWriters: max parallel write access 
	 * @return: I return the existing or created new SDataFileAccess-Instance
	 * @throws Exception
	 */
	public static SDataFileAccess access(final String name, final File baseStlDir, final File writeDir, int dataFileSizeMB, final boolean dynFileSize, final int maxConcurrentWriters, int minCnt, int extendCnt,int extendWait, int initCnt, boolean readOnly ) throws Exception {
		SDataFileAccess access  = null;
		if (name == null) throw new IllegalArgumentException("given name is null");
		// A size of 0 is rejected along with negatives.
		if (dataFileSizeMB < 1) throw new IllegalArgumentException("given dataFileSize is 0 or smaller, it must be greater than 0");
		if (maxConcurrentWriters < 1) throw new IllegalArgumentException("given maxConcurrentWriters is 0 or smaller, it must be greater than 0");
		if (baseStlDir == null) throw new IllegalArgumentException("given baseStlDir is null");
		if (writeDir == null) throw new IllegalArgumentException("given writeDir is null");
		String key = writeDir.getAbsolutePath() + name + readOnly;
		// Double-checked lookup: a read lock for the common hit, then a write lock with a second
		// get. Two threads racing on the same key then end up sharing one instance.
		lockAccess.readLock().lock();
		try{
			access = accessMap.get(key); 
		}finally{
			lockAccess.readLock().unlock();
		}
		if ( access == null ){
			lockAccess.writeLock().lock();
			try{
				access = accessMap.get(key);
				if ( access == null ){
					l.debug("create new DFAccess '" + name + "' and add to accessMap - key :" + key);
					// The constructor, including pool creation, runs under the write lock, so all
					// other lookups wait for it.
					access = new SDataFileAccess(baseStlDir, writeDir, dataFileSizeMB, dynFileSize, maxConcurrentWriters, minCnt, extendCnt, extendWait, initCnt, readOnly);
					accessMap.put(key, access);
				}
			}finally{ lockAccess.writeLock().unlock(); }
		}
		return access;		
	}

	private ArrayList<SDataFileListener> listeners= new ArrayList<SDataFileListener>();
	/**
	 * Duplicates, by equals, are ignored.
	 */
	public void addListener(SDataFileListener listener) {
		synchronized (this){
			if ( !listeners.contains(listener)){
				listeners.add(listener);
			}
		}
	}
	public void removeListener(SDataFileListener listener) {
		synchronized (this){
			listeners .remove(listener);
		}
	}
	
	/**
	 * Does nothing if no data file has been opened yet.
	 */
	public void forceWrite() throws Exception{
		checkWriteAllowd("forceWrite");
		if ( actDataFile != null ){
			actDataFile.forceWrite();
		}
	}
	
	public SDataFilePointer write( 
			final SDataFileStoreRq rq) throws Exception{
		if ( rq == null ) throw new IllegalArgumentException("given request is null");
		checkWriteAllowd("write");
		SDataFile df = getActDataFile();
		SDataFilePointer pointer = null;
		long stop = -1; boolean debug = l.isDebugEnabled();
		if ( debug) {
			stop = System.currentTimeMillis();
			l.debug("write - buffer len to write :" + rq.data().length + ", actDataFile data file :" + df.getDataFile().getName());
		}
		// A null pointer means the current data file is full.
		pointer =  df.write(rq);
		int cnt = 0;
		// At most 10 rounds of rotate-and-retry, then it gives up with an exception.
		while ( pointer == null && cnt < 10  ){
			synchronized ( bufferPool ) {
				// Only the first thread that finds this file full rotates it. Later threads see
				// actDataFile already replaced and just retry.
				if ( df.equals(actDataFile)){
					l.debug("DataFile '" +  df.getDataFile().getName() + "' is full - request new DataFile - force written and close old - isClosed :" + isClosed );                       
					// End the file and force it written before waiting for the writers still in
					// flight.
					df.writeEnd();
					df.forceWrittenMustOpen();
					int i = 0;
					// 100000 rounds of sleep(1) wait at least about 100 s. After that the file is
					// closed anyway and an exception is thrown.
					while ( df.getActWriteCnt() > 0 ){
						l.debug("wait for close - still open write threads :" + df.getActWriteCnt());                       
						i++;
						Thread.sleep(1);
						if ( i > 100000 ){
							df.close();
							throw new Exception("max close wait reached - force close :" + df.getDataFile().getAbsolutePath());
						}
					}
					df.close();
					//create new DataFile 
					File f = bufferPool.getNextBufferFile(new File(writeDir , getFileName() + ".data"));
					actDataFile = new SDataFile(this, f, false);
					// nowMarker holds the absolute path of the current data file, so
					// getActDataFile resumes it after a restart.
					File fNowMarker = new File(writeDir, "nowMarker" );
					SBaseUtil.writeFile(fNowMarker, f.getAbsolutePath().getBytes() );
					if ( debug ) l.debug("new DataFile is '" + df.getDataFile().getName() + "'" );
				}
				// Retries on the current data file while holding the pool monitor; the next round
				// rotates this file if it is full too. A record that fits in no data file rotates
				// once per round until the 10 tries are used up.
				df = actDataFile;
				pointer = df.write( rq );
				cnt++;
			}
		}
		if ( pointer == null ){
			throw new Exception("unable to write to DataFile having null SDataFilePointer after 10 tries");
		}
		if ( debug) l.debug("write - buffer len :" + rq.data().length + ", to data file :" + df.getDataFile().getName()  + ", done in :" + (System.currentTimeMillis() - stop));
		if (listeners.size()>0){
			// Listeners are called under this instance's monitor, the same one used by addListener
			// and removeListener.
			synchronized (this) {
				for (SDataFileListener listener : listeners) {
					listener.endWriteFile(actDataFile, rq, pointer);
				}
			}
		}
		return pointer;
	}

	//waits for all open writers before closing
	public void close() throws Exception{
		checkWriteAllowd("close");
		SDataFile df = getActDataFile();
		if ( df != null ){
			synchronized ( bufferPool ){
				// Only the current, still-open file is closed, and the whole pool is closed with
				// it.
				if ( !df.isClosed() && df.equals(actDataFile) ){
					l.debug("DataFile '" +  df.getDataFile().getName() + "' close  - isClosed :" + isClosed );
					df.forceWrite();
					int i = 0;
					while ( df.getActWriteCnt() > 0 ){
						l.debug("wait for close - still open write threads :" + df.getActWriteCnt());
						i++;
						Thread.sleep(1);
						// After about 100 s of waiting this throws without closing the file or the
						// pool.
						if ( i > 100000 ){
							throw new Exception("max close wait reached");
						}
					}
					df.close();
					bufferPool.close();
				}
			}
		}
		lockAccess.writeLock().lock();
		try{
			// A closed access is dropped, so access() with the same name opens a new one.
			accessMap.values().remove(this);
		}finally{ lockAccess.writeLock().unlock(); }
	}

	public void remove() throws Exception {
		checkWriteAllowd("close");
		SDataFile df = getActDataFile();
		if ( df != null ){
			synchronized ( bufferPool ){
				// Closes and deletes the current data file and the nowMarker naming it, so the next
				// write takes a new file from the pool.
				df.close();
				df.getDataFile().delete();
				new File(writeDir, "nowMarker").delete();
				actDataFile = null;
			}
		}
	}
	
	public SDataFileReadRsp readMetadata( SDataFilePointer fp ) throws Exception{
		if ( fp == null ) throw new IllegalArgumentException("given filePointer is null");
		// A pointer into the current file reuses the open instance. Any other file is opened
		// read-only for this one call and closed in finally.
		if ( actDataFile != null && actDataFile.getDataFile().getName().equals(fp.dataFileName()) ){
			return getActDataFile().readMetadata( fp);
		}else{
			SDataFile sDataFileReadOnly = new SDataFile( this, new File(writeDir,fp.dataFileName()),true);
			try{
				return sDataFileReadOnly.readMetadata(fp);
			}finally{
				sDataFileReadOnly.close();
			}
		}
	}

	public byte[] readDataOnly( SDataFileReadRsp rsp ) throws Exception{
		if ( rsp == null ) throw new IllegalArgumentException("given response is null");
		if ( actDataFile != null && actDataFile.getDataFile().getName().equals(rsp.getFilePointer().dataFileName()) ){
			return getActDataFile().readDataOnly( rsp );
		}else{
			SDataFile sDataFileReadOnly = new SDataFile( this, new File(writeDir,rsp.getFilePointer().dataFileName()),true);
			try{
				return sDataFileReadOnly.readDataOnly(rsp);
			}finally{
				sDataFileReadOnly.close();
			}
		}
	}

	public SDataFileReadRsp readAll( SDataFilePointer fp ) throws Exception{
		if ( fp == null ) throw new IllegalArgumentException("given filePointer is null");
		if ( actDataFile != null && actDataFile.getDataFile().getName().equals(fp.dataFileName()) ){
			return getActDataFile().readAll( fp );
		}else{
			SDataFile sDataFileReadOnly = new SDataFile( this, new File(writeDir,fp.dataFileName()),true);
			try{
				return sDataFileReadOnly.readAll(fp);
			}finally{
				sDataFileReadOnly.close();
			}
		}
	}

	/**
	 * SimpleDateFormat is not thread-safe. getFileName is only called while the bufferPool monitor
	 * is held. Each data file gets a later millisecond than the one before, so no name is taken
	 * twice and readers, which order the files by this time, see every file.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
	private long lastFileMillis = 0;
	private String getFileName(){
		lastFileMillis = Math.max(System.currentTimeMillis(), lastFileMillis + 1);
		return dateFormat.format(new Date(lastFileMillis)) + "#" + this.hashCode();
	}

	/**
	 * Opens the current data file lazily, under the pool monitor so only one thread creates it.
	 */
	private SDataFile getActDataFile() throws Exception {
		checkWriteAllowd("getActDataFile");
		synchronized ( bufferPool ){
			if ( this.actDataFile == null ){
				File fNowMarker = new File(writeDir, "nowMarker" );
				// With a marker present, the last data file is resumed. Its content must be a
				// non-empty path to an existing file, otherwise this throws.
				if ( fNowMarker.exists() ){ 
					// Decoded with the platform charset, matching the getBytes() used when the
					// marker is written.
					String pathToLastDataFile = new String(SBaseUtil.readFromFile(fNowMarker));
					String errorString = "The LastData-File '" + pathToLastDataFile + "' defined in the NowMarker-File '" + fNowMarker.getAbsolutePath() + "'";
					if ( pathToLastDataFile == null || pathToLastDataFile.isEmpty() ){
						throw new Exception(errorString + " is not a valid path (empty)!");
					}
					File f = new File( pathToLastDataFile );
					l.debug("getActDataFile - nowMarker found :" + fNowMarker.getAbsolutePath() + ", reuse last used data file :"  + f.getAbsolutePath() );
					if (!f.exists()){
						throw new Exception(errorString + " does not exist!");
					} 
					this.actDataFile = new SDataFile( this, f,false);
				}else{
					l.debug("getActDataFile - nowMarker NOT found :" + fNowMarker.getAbsolutePath() + ", create new data file ..." );
					File f = bufferPool.getNextBufferFile(new File(writeDir , getFileName() + ".data"));
					this.actDataFile = new SDataFile( this, f,false);
					SBaseUtil.writeFile(fNowMarker, f.getAbsolutePath().getBytes() );
				}
			}
			return this.actDataFile;
		}
	}

	public Semaphore getCodecSemaphore() {
		return codecSemaphore;
	}
	public int getDataFileSizeMB() {
		return dataFileSizeMB;
	}
	public void setDataFileSizeMB(int dataFileSizeMB) {
		this.dataFileSizeMB = dataFileSizeMB;
	}
	public int getMaxConcurrentWriters() {
		return maxConcurrentWriters;
	}
	public void setMaxConcurrentWriters(int maxConcurrentWriters) {
		this.maxConcurrentWriters = maxConcurrentWriters;
	}
	public File getBaseStlDir() {
		return baseStlDir;
	}
	public void setBaseStlDir(File baseStlDir) {
		this.baseStlDir = baseStlDir;
	}
	public BufferFilePool getBufferPool() {
		return bufferPool;
	}

	/**
	 * Every write-side operation on a read-only instance throws here.
	 */
	public void checkWriteAllowd( String operation ) throws Exception{
		if ( readOnly ) throw new Exception("SDataFileAccess opened in read only mode - operation :" + operation + ", not allowed");
	}
	
	public File getWriteDir() {
		return writeDir;
	}
}
