package com.lanbelor.sfsbuffer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.log4j.Logger;

/**
 * I'm a File-Lock-Object for File locking using FileLocks.
 * I lock a given File to this JVM (means another JVM can't lock the file as long as I lock it).
 * Within this locking period I am able to write and read some informations to parameterize the 
 * file acess from outside the JVM.
 *
 */
public class SDataFileLock {

	private File file = null;
	private FileLock fLock = null;
	private FileChannel fChannel = null;
	private Logger sysLog = Logger.getLogger(SDataFileLock.class);
	private boolean readOnly = false;

	/**
	 * @param f: file to create the SDataFileLock object for; If the parameters parent directory does not exist, I will create ( mkdirs ) it automatically 
	 * @throws Exception
	 */
	public SDataFileLock( File f ) throws Exception{
		if ( f == null ) throw new IllegalArgumentException("Given File to create SDataFileLock for is NULL!");
		this.file = f; 
		if ( f.getParentFile() != null && !f.getParentFile().exists() ){
			if (!f.getParentFile().mkdirs()){
				throw new RuntimeException("Unable to create dir :"  +  f.getParentFile().getAbsolutePath());
			}
		}
		sysLog.trace("create for file :" + f.getAbsolutePath() );
	}

	/**
	 * This method try to lock my File this JVM ! If not lockable, I release the FileChannel
	 * @throws IOException
	 */
	public void tryLockFileForced() throws IOException{
		tryLockFile();
		// A null lock means the file is held elsewhere. The channel is closed so a later attempt
		// starts fresh.
		if ( getFLock() == null ){//can't try lock
			releaseFileLock(true);
			throw new IOException("unable to lock file :" + getFile().getAbsolutePath());
		}
	}

	/**
	 * This method locks my File to this JVM, waiting until the lock is available
	 * @throws IOException
	 */
	public void lockFile() throws IOException{
		tryLockFile(false);
	}

	/**
	 * This method locks my File to this JVM, waiting until the lock is available
	 * @param message: message to write into the file, null if no message to write inside
	 * @throws Exception
	 */
	public void lockFile(String message) throws Exception{
		tryLockFile(false);
		if ( message != null ){
			writeFile(message.getBytes());
		}else{
			// A null message still rewrites the file, leaving it empty.
			writeFile("".getBytes());
		}
	}

	public void tryLockFile() throws IOException{
		tryLockFile(true);
	}

	public void openWithoutLockReadOnly() throws Exception{
		sysLog.trace("openWithoutLock :" + file.getAbsolutePath() );
		if ( fChannel == null ){
			sysLog.debug("create new FileChannel readOnly");
			if ( !file.exists() ){
				throw new IllegalArgumentException("The File to read does not exist! " + file.getAbsolutePath());
			}
			// Unlike the "rw" path, this throws if the file is missing. Setting readOnly makes
			// writeFile refuse later writes.
			fChannel = (new RandomAccessFile(this.file, "r")).getChannel();
			readOnly = true;
		}
	}

	/**
	 * Reuses an open channel, otherwise opens one in "rw" mode, which creates the file if it is
	 * missing. tryLock returns null when another program holds the lock; lock blocks until it is
	 * free.
	 */
	private void tryLockFile(boolean tryLock) throws IOException{
		sysLog.trace("lockFile :" + file.getAbsolutePath() + ", tryLock :" + tryLock );
		if ( fChannel == null ){
			sysLog.debug("create new FileChannel ");
			fChannel = (new RandomAccessFile(this.file, "rw")).getChannel();
			readOnly = false;
		}else{
			sysLog.debug("use old FileChannel ");
		}
		// A lock that was released or lost with its channel is replaced by a new one.
		if ( fLock == null || !fLock.isValid() ){
			sysLog.debug("create new FileLock ");
			if ( tryLock ){
				fLock = fChannel.tryLock();  
			}else{
				fLock = fChannel.lock();  
			}
		}else {
			sysLog.debug("use old FileLock ");
		}
	}

	public void releaseFileLock() throws IOException{
		releaseFileLock(true);
	}

	public void releaseFileLock(boolean closeChannel) throws IOException{
		sysLog.trace("releaseFileLock :" + file.getAbsolutePath() + ", closeChannel :" + closeChannel );
		if ( fLock != null && fLock.isValid() ){
			fLock.release();
		}else{
			sysLog.trace("unable to releaseFileLock ( fLock.release ) '" + file.getAbsolutePath() + "' FileLock is NULL !!!!!");
		}
		// With closeChannel false the channel stays open for the next lock call to reuse.
		if ( closeChannel && fChannel != null ){
			fChannel.close();
			fChannel = null;
		}else{
			sysLog.trace("unable to releaseFileLock ( fChannel.close ) '" + file.getAbsolutePath() + "' FileChannel is NULL !!!!!");
		}
	}

	/**
	 * This method try to write into my File in EACH time a completely new content
	 * @param b: ByteArray to write into the file
	 * @throws Exception
	 */
	public void writeFile(byte[] b) throws Exception{
		if ( b == null ) throw new  IllegalArgumentException("Given ByteArray to write into the File is NULL!");
		if ( readOnly ) throw new  IllegalArgumentException("Can't write, because of ReadOnly-Mode!");
		long stop = System.currentTimeMillis();
		if ( fLock != null && fChannel != null  ){
			ByteBuffer bbuf  = ByteBuffer.wrap(b);
			fChannel.write(bbuf, 0);
			// Writing at position 0 and then truncating replaces the whole content. A 10-byte file
			// written with 4 bytes ends up 4 bytes long.
			fChannel.truncate(b.length);
			if ( sysLog.isDebugEnabled()) sysLog.debug("write to File :" + file.getName() + ", b.len :" + b.length + ", in :" + (System.currentTimeMillis() - stop));
		}else{
			throw new Exception("file " + file.getAbsolutePath() + " not locked by me ( fLock or fChannel == null ) ");
		}
	}

	/**
	 * This method read the content of my File completely.
	 * @return: ByteArray containing the File-Content
	 * @throws Exception
	 */
	public byte[] readFile() throws Exception{
		long stop = System.currentTimeMillis();
		// A channel opened read-only may read without holding a lock.
		if ( readOnly || (fLock != null && fChannel != null) ){
			// The buffer is sized from the current file length cast to int and filled with a
			// single read call.
			ByteBuffer bbuf  = ByteBuffer.wrap(new byte[(int)file.length()]);
			fChannel.read(bbuf, 0);
			if ( sysLog.isDebugEnabled()) sysLog.debug("read from File :" + file.getName() + ", b.len :" + file.length() + ", in :" + (System.currentTimeMillis() - stop));
			return bbuf.array();
		}else{
			throw new Exception("file " + file.getAbsolutePath() + " not locked by me ( fLock or fChannel == null ) ");
		}
	}

	public FileLock getFLock() {
		return fLock;
	}

	public File getFile() {
		return file;
	}

}
