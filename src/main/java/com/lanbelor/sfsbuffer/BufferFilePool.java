/*
 * Keeps a directory of preallocated zero-filled ".data" files of one size, and hands one to a
 * caller by renaming it to the caller's path. The constructor registers the pool in a static map
 * keyed by directory path and takes a directory lock unless read-only. On first start, which it
 * detects by a missing init.txt, it creates the files; on later starts it rewrites files of the
 * wrong length. getNextBufferFile takes a file, extending synchronously when none are left and
 * starting one background extender when fewer than minCnt remain. instanceLock serializes
 * construction, handing out and close; extendLock serializes file creation between both extension
 * paths. close unregisters the pool, stops further background writes and frees the directory lock.
 */
package com.lanbelor.sfsbuffer;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class BufferFilePool{

	private static Logger l = Logger.getLogger(BufferFilePool.class );

	private File poolDir = null;	

	/**
	 * Length of each pool file in MiB; 0 when dynFileSize is set, so writeOneBufferFile then
	 * writes no bytes.
	 */
	private int mbSize;
	/**
	 * getNextBufferFile starts background extension when fewer than this many files are left.
	 */
	private int minCnt;
	/**
	 * Added to minCnt to give the background target, e.g. minCnt 5 and extendCnt 10 refill to 15.
	 */
	private int extendCnt;
	/**
	 * Number of files, 1.data to initCnt.data, created on a first start.
	 */
	private int initCnt;
	/**
	 * Milliseconds the background writer sleeps between MiB chunks; 0 or less disables the sleep.
	 */
	private int extendWait;
	
	/**
	 * Expected byte length of each pool file; the size checks compare against it.
	 */
	private long bSize = 0;
	
	/**
	 * Non-null while a background extension runs; any further request made while it is set is
	 * dropped.
	 */
	private Thread extenderThread = null;

	// Synchronized: the extender thread adds under extendLock while getNextBufferFile takes files
	// under instanceLock.
	private Vector<File> bufferFiles = new Vector<File>();

	private final ReentrantReadWriteLock instanceLock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock extendLock = new ReentrantReadWriteLock( true );

	private String poolName = null;
	private SDataFileLock dirLock = null;
	
	/**
	 * Set while a caller extends synchronously, so that a background write in progress skips its
	 * sleeps and frees extendLock sooner.
	 */
	private boolean waitingForBuffer = false;

	/**
	 * Open pools keyed by absolute directory path; getPool reads it and close removes from it.
	 */
	private static HashMap<String, BufferFilePool> pools = new HashMap<String, BufferFilePool>();
	private boolean readOnly = false;
	private boolean closed = false;
	
	/**
	 * A read-only pool takes no directory lock and neither creates nor rewrites files; it only
	 * lists the ".data" files already there.
	 */
	public BufferFilePool(File mainDir, int mbSize, boolean dynFileSize, int minCnt, int extendCnt, int extendWait, int initCnt, boolean readOnly) throws Exception{
		instanceLock.writeLock().lock();
		try{
			this.readOnly = readOnly;
			if( dynFileSize ){
				this.mbSize =0;
			}
			else{
				this.mbSize = mbSize;
			}
			this.minCnt = minCnt;
			this.initCnt = initCnt;
			this.extendCnt = extendCnt;
			this.extendWait = extendWait;
			
			// The long factors keep the product from overflowing int: mbSize 4096 gives
			// 4,294,967,296 bytes, above Integer.MAX_VALUE.
			this.bSize = this.mbSize * 1024l * 1024l;
			
			// For example mbSize 64 gives mainDir/pool/64mb_pool, and poolName becomes
			// "64mb_pool"; dynamic size always maps to 0mb_pool.
			poolDir = new File(mainDir, "pool" + File.separatorChar + this.mbSize + "mb_pool" );
			poolName = poolDir.getName();
			// Only one instance per pool directory exists in this JVM, keyed by absolute path;
			// close removes the entry. It is registered once it is built.
			if( pools.containsKey(poolDir.getAbsolutePath()) ){
				throw new Exception("BufferFilePool already initialized - poolDir :" + poolDir.getAbsolutePath());
			}
			
			if( ! readOnly ){
				dirLock = new SDataFileLock(new File(poolDir, "BufferFilePool.lock"));
				dirLock.tryLockFileForced();
			}
			
			if( poolDir.exists() == false ){
				boolean dirCreated = poolDir.mkdirs();
				if( ! dirCreated ){
					throw new Exception("Unable to create dir :" + poolDir.getAbsolutePath());
				}
			}
			
			l.debug( poolName + " init poolDir :" + poolDir + ", mbSize :" + this.mbSize + ", dynFileSize :" + dynFileSize + ", minCnt :" + minCnt +", initCnt :" + initCnt );
			File f = new File(poolDir, "init.txt" );
			// init.txt only marks a finished first start: without it initPool builds the files,
			// with it checkConsistency repairs their lengths.
			if( f.exists() == false ){
				if( ! readOnly ){
					initPool();
				}
			}
			else if( ! readOnly ){
				checkConsistency();
			}
			// File.listFiles gives no fixed order, so the first file handed out is not necessarily
			// 1.data.
			File[] files = listDataFiles();
			for( int i=0; i<files.length;i++){
				bufferFiles.add(files[i]);
			}
			l.debug( poolName + " actual pool size :" + bufferFiles.size() );
			pools.put(poolDir.getAbsolutePath(), this);
		}
		catch(Exception e){
			// A pool that failed to build releases its directory lock.
			if( dirLock != null ){
				dirLock.releaseFileLock();
			}
			throw e;
		}
		finally{
			instanceLock.writeLock().unlock();
		}
	}
	
	/**
	 * Rebuilds the same path as the constructor and returns null when no pool for it is open; with
	 * dynFileSize the mbSize argument is ignored.
	 */
	public static BufferFilePool getPool(File mainDir, int mbSize, boolean dynFileSize){
		String fileName = null;
		if( dynFileSize ){
			fileName = "pool" + File.separatorChar + 0 + "mb_pool";
		}
		else{
			fileName = "pool" + File.separatorChar + mbSize + "mb_pool";
		}
		return pools.get( new File(mainDir, fileName).getAbsolutePath());
	}
		
	public File getNextBufferFile(File file) throws Exception{
		return this.getNextBufferFile(file,false);
	}
	
	public File getNextBufferFile(File file, boolean overwrite) throws Exception{
		long stop = System.currentTimeMillis();
		l.debug(poolName + " getNextBufferFile for pool :" + poolName + " act pool size :" + this.bufferFiles.size() );
		instanceLock.writeLock().lock();
		try{
			
			// Extends to exactly one file under extendLock, so it waits for any file the
			// background writer is partway through.
			if( bufferFiles.size() == 0 ){
				l.warn(poolName + " getNextBufferFile for pool :" + poolName + ", no more bufferFiles left - extend pool now ..");
				
				waitingForBuffer = true;
				this.extendPoolUnThreaded(1);
				waitingForBuffer = false;
			}
				
			if( overwrite == false && file.exists() ){
				throw new Exception("BufferFilePool unable to rename bufferPoolFile because destination file '" + file.getName() +"' exists and overwrite is false" );
			}
			
			if( bufferFiles.size() == 0 ){
				throw new Exception("BufferFilePool unable to extend :" + poolName + ", bufferFiles == 0");
			}
			
			File f = bufferFiles.get(0);
			bufferFiles.remove(0);
			// mkdirs returns false both on failure and when the directory already exists, so only
			// a still-missing directory counts as an error.
			boolean parentFileCreated = file.getParentFile().mkdirs();
			if( parentFileCreated != true && ! file.getParentFile().exists() ){
				throw new Exception("Unable to create parent file :" + file.getParentFile().getAbsolutePath() + ", exists :" + file.getParentFile().exists() );
			}
			
			// Moving rather than copying keeps the preallocated length; the file is already out of
			// bufferFiles at this point.
			boolean renamed = f.renameTo(file);
			if( renamed == false ){
				throw new Exception("BufferFilePool unable to rename poolFile :" + f.getName() +", to :" + file + ", to.exists :" + file.exists() + ", to.canWrite" + file.canWrite());
			}
			
			// Example: minCnt 5, extendCnt 10, 4 files left after this call, so the background
			// thread refills to 15.
			if( bufferFiles.size() < minCnt ){
				l.debug(poolName + " getNextBufferFile for pool :" + poolName+", bufferFiles.size \'" + bufferFiles.size() +"\' < minCnt \'" + minCnt +"\' - extends pool with thread ..");
				this.extendPoolThreaded(minCnt + extendCnt);
			}
		}
		finally{
			instanceLock.writeLock().unlock();
		}
		l.debug( poolName + " getNextBufferFile for pool :" + poolName + ", in :" + (System.currentTimeMillis() - stop) + ".ms");
		return file;			
	}
	
	/**
	 * Keeps existing files that already have the right length; init.txt is written only after
	 * every file succeeds, so a failure makes the next start run initPool again.
	 */
	private void initPool() throws Exception{
		l.debug( poolName + " initPool :" + poolName + ", mbSize :" + mbSize + ", initCnt :" + initCnt );
		for( int i =0; i < initCnt; i++ ){
			File f = new File(poolDir, (i+1)+".data");
			if( f.exists() ){
				if( f.length() == this.bSize ){
					l.debug( poolName + " BufferFilePool init - DataFile \'" + f.getAbsolutePath() + "\' already exists with correct size");
					continue;
				} 
				else{
					l.warn( poolName + " BufferFilePool init - DataFile \'" + f.getAbsolutePath() + "\' exists with wrong size - remove file and reInit...");
					boolean removed = f.delete();
					if( removed == false ){
						l.warn("unable to remove file :" + f.getAbsolutePath() );
					}
				}
			}
			writeOneBufferFile(f, false, "initPool");
		}
		
		RandomAccessFile raf = new RandomAccessFile( new File(poolDir,"init.txt"), "rw" );
		FileChannel channel = raf.getChannel();
		try{			
			l.debug( poolName + " initPool :" + poolName + ", write init.txt" );
			// Only the existence of init.txt is checked later; this text is informational.
			channel.write( ByteBuffer.wrap(("BufferFilePool created at :" + Calendar.getInstance().getTime()).getBytes()));
		}
		finally{
			try{
				channel.force(false);
				channel.close();
			}
			finally{
				raf.close();
			}
		}
	}

	/**
	 * Rewrites wrong-length files under the same name; it does not add files to reach initCnt.
	 */
	private void checkConsistency() throws Exception{
		l.debug( poolName + " checkConsistency of pool :" + poolName );
		checkWriteAllowd("checkConsistency");

		File[] files = listDataFiles();
		for( int i =0; i < files.length; i++){
			File f = files[i];
			if( f.exists() ){
				// With a dynamic size of 0 bytes, any file that has content is rewritten as empty.
				if( f.length() != this.bSize ){
					l.warn( poolName + " BufferFilePool init - DataFile \'" + f.getAbsolutePath() + "\' exists with wrong size - remove file and reInit...");
					boolean removed = f.delete();
					if( removed == false ){
						l.warn("unable to remove file :" + f.getAbsolutePath() );
					}
					writeOneBufferFile(f, false, "checkConsistencyInit");
				} 
				else{
					l.debug( poolName + " BufferFilePool init - DataFile \'" + f.getAbsolutePath() + "\' already exists with correct size");
					continue;
				}				
			}
		}
	}

	
	/**
	 * toSize counts files listed in bufferFiles, not files on disk.
	 */
	private void extendPoolUnThreaded( final int toSize ) throws Exception{
		l.debug( poolName + " extendPoolUnThreaded :" + poolName + ", mbSize :" +mbSize + ", extendToSize :" + toSize + ", actBufferFiles.size :" + bufferFiles.size() );
		checkWriteAllowd("extendPoolUnThreaded");
		
		l.debug( poolName + " extendPoolUnThreaded after LOCK :" + poolName + ", mbSize :" +mbSize + ", extendToSize :" + toSize + ", actBufferFiles.size :" + bufferFiles.size() );
		extendLock.writeLock().lock();
		try{			
			while( bufferFiles.size() < toSize ){				
				File f = this.getNextFreePoolFileName();
				writeOneBufferFile(f ,false, "extendPoolUnThreaded" );
				bufferFiles.add(f);
			}			
		}
		finally{
			extendLock.writeLock().unlock();
		}
	}
	
	
	/**
	 * Only one extender runs; if one is active this returns, even when the new toSize is larger.
	 */
	private void extendPoolThreaded( final int toSize ) throws Exception{
		l.debug( poolName + " extendPoolThreaded :" + poolName + ", extendToSize :" + toSize + ", actSize :" + bufferFiles.size() );
		
		checkWriteAllowd("extendPoolThreaded");
		
		if( extenderThread != null ){
			return;
		}
		
		extenderThread = new Thread(){
			
			@Override
			public void run() {
				try{					
					// The size is read outside extendLock; since callers keep taking files, the
					// thread goes on until the count reaches toSize.
					while( bufferFiles.size() < toSize ){
						// The lock is taken per file, so a synchronous extension can run between
						// two files. On an error, or once the pool is closed, the thread ends,
						// clearing extenderThread.
						extendLock.writeLock().lock();
						try{
							if( closed ){
								return;
							}
							File f = getNextFreePoolFileName();
							writeOneBufferFile(f, true, "extendPoolThreaded");
							bufferFiles.add(f);
						}
						catch(Exception e){
							l.error( poolName + " Error while extending BufferFilePool with extenderThread - " + e.getMessage(),e);
							return;
						}
						finally{
							extendLock.writeLock().unlock();							
						}
					}
				}
				finally{
					extenderThread = null;
				}
			}
		};
		extenderThread.start();				
	}

	
	/**
	 * Writes mbSize chunks of 1 MiB; a new byte array is all zeros. RandomAccessFile in "rw" mode
	 * creates the file, or writes from position 0 of an existing one.
	 */
	private void writeOneBufferFile( File f, boolean waitBetweenWrites, String callerName ) throws Exception{
		checkWriteAllowd("checkConsistency");
		long stop = System.currentTimeMillis();
		RandomAccessFile raf = new RandomAccessFile( f,"rw");
		FileChannel channel = raf.getChannel();
		try{
			l.debug( poolName + " writeOneBufferFile (" + callerName +") poolName :" + poolName + ", mbSize :" + mbSize +", file :" + f.getName());
			for( int mbIndex = 0; mbIndex < mbSize; mbIndex++ ){
				ByteBuffer buff = ByteBuffer.wrap(new byte[ 1024*1024 ]);
				channel.write(buff);
				l.debug( poolName + " writeOneBufferFile (" + callerName +") :" + poolName + ", file :" + f.getName() + ", size :" + (mbIndex+1) + ".mb");
				
				// The sleep falls only between chunks: mbSize 3 gives at most two sleeps, none
				// after the last chunk.
				if( waitBetweenWrites && mbIndex+1 < mbSize && extendWait > 0){	
					if( waitingForBuffer == true ){
						l.debug( poolName + " writeOneBufferFile (" + callerName +") poolName :" + poolName + ", file :" + f.getName() + " - ignore extendWait - waitingForBuffer == true");
					}
					else{
						l.debug( poolName + " writeOneBufferFile (" + callerName +") poolName :" + poolName + ", file :" + f.getName() + " - extendWait " + extendWait );
						Thread.sleep(extendWait);
					}
				}
			}	
		}
		finally{
			// Flushes the written content to the storage device before closing, also when writing
			// failed part way. The file is closed even when that fails.
			try{
				channel.force(false);	
				channel.close();
			}
			finally{
				raf.close();
			}
			l.trace("writeOneBufferFile (" + callerName +") poolName :" + poolName + ", file :" + f.getName() + ", channel force - file created in :" + (System.currentTimeMillis()-stop)+".ms");
		}
	}

	
	/**
	 * Returns the lowest unused number from 1, so gaps are reused: with 1, 2 and 4 present it
	 * gives 3.data. Both extend paths choose a name and create that file while holding extendLock,
	 * so they never pick the same name.
	 */
	public File getNextFreePoolFileName() throws Exception{
		checkWriteAllowd("checkConsistency");
		int i= 0;
		while( true ){
			File f = new File(poolDir, (i+1)+".data");
			if( f.exists() == false ){
				return f;
			}
			i++;										
		}
	}

	private File[] listDataFiles() {
		return poolDir.listFiles(new FileFilter(){

			@Override
			public boolean accept(File file) {					
				return file.getName().endsWith(".data");
			}

		});
	}
	
	/**
	 * Called at the start of every step that writes to the pool directory.
	 */
	public void checkWriteAllowd( String operation ) throws Exception{
		if( readOnly ){
			throw new Exception("BufferFilePool opened in read only mode - operation :" + operation + ", not allowed");
		}		
	}

	/**
	 * Takes instanceLock before extendLock, the same order getNextBufferFile uses, and sets
	 * closed, which the background thread checks under extendLock before each file.
	 */
	public void close() throws IOException {
		instanceLock.writeLock().lock();
		// Waits for a file the extender thread is writing; the thread writes no more after it.
		extendLock.writeLock().lock();
		try{
			closed = true;
			pools.remove(this.poolDir.getAbsolutePath());
			// read-only pools never acquire the directory lock
			if( dirLock != null ){
				dirLock.releaseFileLock();
			}
		}
		finally{
			extendLock.writeLock().unlock();
			instanceLock.writeLock().unlock();
		}
		
	}
	
}
