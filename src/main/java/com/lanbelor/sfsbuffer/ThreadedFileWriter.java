/*
 * Appends byte records to one file through a shared FileChannel, with one cached writer per
 * absolute path, and rolls the file aside by size or on a time schedule. A write reserves its byte
 * range under the object monitor by moving actDataPosition forward, then writes at that offset
 * outside the monitor while holding a read lock. Rolling and closing take the monitor and then the
 * write lock, so they wait for writes that already reserved space. An optional scheduled task
 * deletes rolled siblings whose last change is older than a limit.
 */
package com.lanbelor.sfsbuffer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class ThreadedFileWriter {

    /**
     * Keyed by absolute path and read or changed only inside the static synchronized instance(),
     * so threads asking for the same path share one writer.
     */
    private final static Map<String, ThreadedFileWriter> writerMap = new HashMap<String, ThreadedFileWriter>();
    
    /**
     * Offset just past the last reserved record. It is moved forward under the monitor before that
     * record's bytes reach the channel.
     */
    private long  actDataPosition = 0;
    private RandomAccessFile rafChannelData = null;
    private FileChannel channelData = null;
    private FileLock fLock = null;
    private File file = null;
    
    
	private static Logger logger = Logger.getLogger(ThreadedFileWriter.class);
	
	/**
	 * A maxSize of zero or less turns off the size roll. nextSwitch is a millisecond timestamp for
	 * the next time roll, turned off when zero or less, and maxAge is the period used to move it
	 * forward.
	 */
	private long maxSize = Long.MAX_VALUE;
	private long maxAge  = -1L;
	private long nextSwitch  = -1L;
	private ScheduledExecutorService scheduledExecutorService = null;
    /**
     * Counts every write call, with or without a line number, so printed numbers can skip values.
     */
    private long lineNr = 0l;
    // Held for reading by each write from its reservation to its end, and for writing while the
    // channel is closed, so a roll or close waits for the writes that reserved their place on it.
    private final ReentrantReadWriteLock channelLock = new ReentrantReadWriteLock();

	/**
	 * A cached writer is reused only while its channel is open. A closed one is replaced by a new
	 * writer built from the arguments of this call. On a cache hit the arguments are ignored.
	 */
	public static synchronized ThreadedFileWriter instance(final File file, long maxSize, long maxAge, final long nextSwitch, final long deleteIfOlder) throws Exception{
	    ThreadedFileWriter writer = writerMap.get(file.getAbsolutePath()); 
	    if(writer == null || writer.channelData == null){
	        logger.debug("NO ThreadedFileWriter instance available for file :"+file.getAbsolutePath()+" => cerate new instance with maxSize :"+(maxSize <=0 ? maxSize : SBaseUtil.toSizeUnitString(maxSize))+", maxAge :"+(maxAge <=0 ? maxAge : SBaseUtil.toTimeUnitString(maxAge))+", nextSwitch :"+new Date(nextSwitch)+" deleteIfOlder :"+(deleteIfOlder <=0 ? deleteIfOlder : SBaseUtil.toTimeUnitString(deleteIfOlder)));
	        writer = new ThreadedFileWriter(file, maxSize, maxAge, nextSwitch, deleteIfOlder);
            writerMap.put(file.getAbsolutePath(), writer);
	    }else{
	        logger.debug("returned cached instance of ThreadedFileWriter for file :"+file.getAbsolutePath());
	    }
	    
		// FIXME maxSize > 0 && delete olderThen > 0 ???

	    return writer;
	}

	
	
	private ThreadedFileWriter(final File file, long maxSize, long maxAge, final long nextSwitch, final long deleteIfOlder) throws Exception{
	    this.maxSize =  maxSize;
	    this.file = file;
	    this.maxAge = maxAge;
	    this.nextSwitch = nextSwitch;
	    // The file is opened and locked before the cleanup task starts, so a lock failure throws
	    // and no task is created.
	    init();
	    

		// Cleanup is scheduled only for a positive deleteIfOlder and runs on its own single thread
		// until close(true).
		if(deleteIfOlder > 0){
			scheduledExecutorService = Executors.newScheduledThreadPool(1);
			logger.debug("scheduledExecutorService/SpaceKeeper start => deleteIfOlder :"+SBaseUtil.toTimeUnitString(deleteIfOlder)+", checkTime :"+SBaseUtil.toTimeUnitString(deleteIfOlder/10));

			Runnable run = new Runnable() {
				
				@Override
				public void run() {
					try{
						logger.debug("scheduledExecutorService/SpaceKeeper RUN => deleteIfOlder :"+SBaseUtil.toTimeUnitString(deleteIfOlder)+", checkTime :"+SBaseUtil.toTimeUnitString(deleteIfOlder/10));
						File[] files = file.getParentFile().listFiles();
						logger.debug("scheduledExecutorService/SpaceKeeper => having '"+(files != null ? files.length : 0)+"' files to check");
						if(files != null){
							for (File f : files) {
								// Only siblings named as the file plus a dot and more are
								// candidates. That is the prefix rollFile gives, so the live file
								// is never removed.
								if(!f.getName().equals(file.getName())){
									if(f.getName().startsWith(file.getName()+".")){
										long touchedAgo = System.currentTimeMillis()-f.lastModified();
										if(touchedAgo > deleteIfOlder){
											logger.info("scheduledExecutorService/SpaceKeeper => start to delete file '"+f.getAbsolutePath()+"' touchedAgo :"+SBaseUtil.toTimeUnitString(touchedAgo)+" => deleteIfOlder :"+SBaseUtil.toTimeUnitString(deleteIfOlder)+" => size :"+SBaseUtil.toSizeUnitString(f.length()));
											boolean removed = f.delete();
											logger.debug("file '"+f.getAbsolutePath()+"' removed :"+removed);
										}else{
                                            if (logger.isDebugEnabled()){
                                                logger.debug("scheduledExecutorService/SpaceKeeper => do NOT delete file '"+f.getAbsolutePath()+"' touchedAgo :"+SBaseUtil.toTimeUnitString(touchedAgo)+" => deleteIfOlder :"+SBaseUtil.toTimeUnitString(deleteIfOlder)+" => size :"+SBaseUtil.toSizeUnitString(f.length()));
                                            }
										}
									}else{
		                                if (logger.isDebugEnabled()){
		                                    logger.debug("scheduledExecutorService/SpaceKeeper => do NOT delete file '"+f.getAbsolutePath()+"'");
		                                }
	                                }
								}
							}
						}
					}catch(Exception e){
						// Catching here keeps the fixed-delay schedule alive, because a task that
						// throws gets no further runs.
						logger.error(e);
					}
					
				}
			};
			
            // The first run is immediate, then each run follows the previous one by a tenth of the
            // age limit. For example, 600000 ms gives a check every 60000 ms.
            scheduledExecutorService.scheduleWithFixedDelay(run, 0L, deleteIfOlder/10, TimeUnit.MILLISECONDS);
		}
    }



    /**
     * 
     * @throws IOException
     */
    private void init() throws IOException{
        // Creates missing parent directories and the file, then opens it read-write.
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        if(!file.exists()){
            file.createNewFile();
        }
        rafChannelData = new RandomAccessFile(file, "rw");
        channelData = rafChannelData.getChannel();
        // tryLock returns null when another process holds the lock. The half-opened channel is
        // then closed and the caller gets an IOException.
        fLock = channelData.tryLock();
        if(fLock == null){
        	close(false);
        	throw new IOException("unable to lock file :"+file.getAbsolutePath());
        }
        // Writing starts at the current length, so existing content is kept and new records are
        // appended.
        actDataPosition = file.length();
        if(actDataPosition < 0){
            actDataPosition =0;
        }
        logger.info(file.getAbsolutePath()+" => FileChannel opened => FileLock acquired => actDataPosition is :"+actDataPosition);
    }

    /**
     * 
     * @param data
     * @throws Exception
     */
    public void write(final byte[] data) throws Exception{
        write(null, data, false, false, false);
    }
    
    
    /**
     * 
     * @param data
     * @param addLineNr
     * @throws Exception
     */
    public void write(final byte[] data, boolean addLineNr) throws Exception{
        write(null, data, addLineNr, false, false);
    }
    
    /**
     * 
     * @param meta
     * @param data
     * @param forceWrite
     * @throws Exception
     */
    public void write(final byte[] meta, final byte[] data, boolean addLineNr, boolean addNewLine, boolean forceWrite) throws Exception{
        // Both rolls happen inside the monitor before the offset is reserved, so a record never
        // straddles two files.
        long actDataPositionThread = 0;
    	long stop = System.currentTimeMillis();
    	byte[] lineNrBuffer = null;
    	byte[] newLine = null;
        boolean didReopen = false;
        
        boolean debug = logger.isDebugEnabled();
        synchronized (this) {
            lineNr++;
            // After a close, one write reopens the file, writes while still holding the monitor
            // and closes again with close(true), which also stops the cleanup task.
            if(channelData == null){
                didReopen = true;
                logger.warn("=> reader is already closed for file :"+file.getAbsolutePath()+", reopen for oneTime write");
                init();
            }
            // The check uses the offset already reached, so a file first passes maxSize and is
            // rolled on the next write.
            if(maxSize > 0 && actDataPosition > maxSize){
                if(debug){
                    logger.debug("=> RoleFile => maxSize '"+maxSize+"' reached '"+actDataPosition+"'  => start to rename file:"+file.getAbsolutePath());
                }
                rollFile();
            }
            if(nextSwitch > 0 && stop > nextSwitch){
            	// nextSwitch moves forward by whole maxAge periods to the first one not yet passed,
            	// so a write after a long pause rolls once.
            	long newNextSwitch = nextSwitch+maxAge;
            	while(maxAge > 0 && newNextSwitch < stop){
            	    newNextSwitch = newNextSwitch+maxAge;
            	}
                if(debug){
                    logger.debug("=> RoleFile => nextSwitch '"+new Date(nextSwitch)+"' reached => start to rename file:"+file.getAbsolutePath()+", new nextSwitch is :"+new Date(newNextSwitch));
                }
                rollFile();
                nextSwitch = newNextSwitch;
            }
           
            // Reservation example: offset 100, lineNr 7, meta of 3 bytes, data of 5 bytes and a
            // newline. "7 " takes 2 bytes, so the offset becomes 100+5+2+1+3=111, and this call
            // owns bytes 100 to 110.
            actDataPositionThread = actDataPosition;
            if(addNewLine){
            	newLine = "\n".getBytes();
            }
            if(addLineNr){
            	lineNrBuffer = (lineNr+" ").getBytes();
            	actDataPosition =   actDataPositionThread+data.length + lineNrBuffer.length +(addNewLine ? newLine.length : 0) + (meta != null ? meta.length : 0);
            }else{
            	actDataPosition =   actDataPositionThread+data.length +(addNewLine ? newLine.length : 0) + (meta != null ? meta.length : 0);
            }
            if(didReopen){
            	writeBuffer(lineNrBuffer, actDataPositionThread, data, stop, newLine, forceWrite, meta);
            	close(true);
            	return;
            }
            // Taken before the monitor is left, so a roll or close waits for this write.
            channelLock.readLock().lock();
        }
        // Outside the monitor, several threads can write their disjoint ranges at once. The read
        // lock is released even if the write throws.
        try{
            writeBuffer(lineNrBuffer, actDataPositionThread, data, stop, newLine, forceWrite, meta);
        }finally{
            channelLock.readLock().unlock();
        }
    }

    
    
    /**
     * Uses positional writes, which leave the channel's own position alone. Pieces go out in the
     * order line number, meta, data, newline, matching the length summed in write.
     */
    private void writeBuffer(final byte[] lineNrBuffer, long actDataPositionThread, final byte[] data, long stop, final byte[] newLine, final boolean forceWrite, final byte[] meta) throws Exception {
	        if(lineNrBuffer != null){
	        	ByteBuffer buf = ByteBuffer.wrap(lineNrBuffer);
	        	channelData.write(buf, actDataPositionThread);
	        	actDataPositionThread= actDataPositionThread+lineNrBuffer.length;
	        }
	        
	        if(meta != null){
	        	ByteBuffer buf = ByteBuffer.wrap(meta);
	        	channelData.write(buf, actDataPositionThread);
	        	actDataPositionThread= actDataPositionThread+meta.length;
            }
        	
        	ByteBuffer buf = ByteBuffer.wrap(data);
        	channelData.write(buf, actDataPositionThread);
        	actDataPositionThread= actDataPositionThread+data.length;
        	
        	if(newLine != null){
        		channelData.write(ByteBuffer.wrap(newLine), actDataPositionThread);
        		actDataPositionThread = actDataPositionThread + newLine.length;
        	}
        	if(forceWrite){
        		// force(false) waits until the record's content is on the storage device, at the
        		// cost of one sync per write.
        		channelData.force(false);
        	}
        	// The logged pointer is the offset after the record, not where it began.
        	logger.debug(file.getName()+" => '"+data.length+".bytes' written in '"+(System.currentTimeMillis()-stop)+".ms' from pointer :"+actDataPositionThread+", forceWrite :"+forceWrite);
    }
    
    /**
     * 
     * @throws Exception
     */
    private void rollFile() throws Exception{
        
        // close(false) releases the lock and channel but keeps the cleanup task running across
        // rolls.
        close(false);
        
        
        SimpleDateFormat dateFormaterFile = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        // The rolled name carries the roll time to the second, after the file name and a dot. The
        // cleanup task matches that same prefix. A later roll in the same second adds a counter.
        String rolledName = file.getName()+"."+dateFormaterFile.format(new Date());
        File newFile = new File(file.getParentFile(), rolledName);
        for(int i = 1; newFile.exists(); i++){
            newFile = new File(file.getParentFile(), rolledName+"."+i);
        }
        logger.info("rename file :"+file.getAbsolutePath()+" TO :"+newFile.getAbsolutePath());
        // If the rename fails, the exception leaves the channel closed, so the next write goes
        // through the one-time reopen path.
        boolean done = file.renameTo(newFile);
        if(!done){
            throw new Exception("Unable to rename file :"+file.getAbsolutePath());
        }

        // Reopens the original name as a new empty file, so actDataPosition restarts at zero.
        init();
    }

    /**
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        close(true);
    }
    
    /**
     * 
     * @throws IOException
     */
    private void close(boolean stopExecutor) throws IOException {
        // Taking the monitor first blocks new reservations. The write lock then waits for writes
        // still running outside the monitor.
        synchronized (this) {
            channelLock.writeLock().lock();
            try{
                // Each release and close step swallows its own error, so later steps still run and
                // every field ends up null.
                if(fLock != null){
                    logger.debug(file.getName()+" => release file lock");
                    try{
                        fLock.release();
                    }catch(Exception e){}
                    fLock = null;
                }
                if(channelData != null){
                    logger.debug(file.getName()+" => channelData force write");
                    try{
                        // The force pass also flushes file metadata before closing. The per-write
                        // force in writeBuffer passes false and flushes only the content.
                        channelData.force(true);
                    }catch(Exception e){}
                    try{
                        channelData.close();
                    }catch(Exception e){}
                    channelData = null;
                }
                if(rafChannelData != null){
                    logger.debug(file.getName()+" => channelData close");
                    try{
                        rafChannelData.close();
                    }catch(Exception e){}
                    rafChannelData = null;
                }
            
                // Only the public close stops the cleanup task. A roll keeps it.
                if(stopExecutor && scheduledExecutorService != null){
                    logger.debug(file.getName()+" => scheduledExecutorService shutdown");
                    scheduledExecutorService.shutdown();
                    scheduledExecutorService = null;
                }
            }finally{
                channelLock.writeLock().unlock();
            }
        }
    }
    

  public static void main(String[] args) throws Exception {
          
      // Negative limits turn off size rolls, time rolls and cleanup. The thread below gets this
      // same cached writer because the path matches.
      final ThreadedFileWriter writer = ThreadedFileWriter.instance(new File(new File("ThreadedFileWriter.log").getAbsolutePath()), -1, -1, -1,-1);
      
      final long start = System.currentTimeMillis();
      for(int i=0; i< 1;i++){
          Thread td = new Thread(){
              public void run() {
                  ThreadedFileWriter writer = null;
                      try {
                          writer = ThreadedFileWriter.instance(new File(new File("ThreadedFileWriter.log").getAbsolutePath()), -1, -1, -1,-1);
                      } catch (Exception e) {
                          e.printStackTrace();
                          return;
                      }
                  // Ten writes with no line numbers or newlines, so the file gets the digits 0 to
                  // 9 run together after any earlier content.
                  for(int i=0; i< 10;i++){
                      try {
                          String ss = i+"";
                          System.out.println(ss);
                              writer.write(ss.getBytes(), false);
                      } catch (Exception e) {
                          e.printStackTrace();
                      }
                  }
                  System.out.println("DONE in :"+(System.currentTimeMillis()-start));
                  
              }
          };
          td.start();
      }

      try{
          // The sleep gives the thread time to finish before close takes the locks. Without it, a
          // write arriving after close would take the reopen path.
          Thread.sleep(15000L);
      }catch(InterruptedException e){
          e.printStackTrace();
      }
      System.out.println("stop");
      writer.close();
  }
  
}
