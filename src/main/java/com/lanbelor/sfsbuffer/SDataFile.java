package com.lanbelor.sfsbuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;

/**
 * DataFile Controller
 */
public class SDataFile {
	
	  private Logger log = Logger.getLogger(SDataFile.class);

	  
	  private int actDataPosition = 0;		//act WriteCounter for FileSize
	  private int maxBytesStore = 0;		//max calc size for DataFileSize
	  private File dataFile = null;
	  private FileChannel channelData = null;
	  private RandomAccessFile rafChannelData = null;
	  private SDataFileAccess access = null;
	  private SDataFileLock fsLock = null;
	  private String dfName = null;
	  private boolean readOnly = false;
	  
	  private int actWriteCnt = 0;
	  private long totalWritten = 0;
	  private long totalUncompressed = 0;
	  private long highestWriteFinishStartPos = 0;

	  private static final byte[] nullByte = new byte[1];   
	      
	  SDataFile(SDataFileAccess access , File dataFile , boolean readOnly) throws Exception {
	    this.access = access;
	    this.readOnly = readOnly;
	    // The size in MB must stay below 2048, or the int product overflows.
	    this.maxBytesStore = access.getDataFileSizeMB() * 1024 * 1024;
	    this.dataFile = dataFile;
	    this.dfName = dataFile.getName();
	    
	    if (log.isDebugEnabled()) {
	      log.debug(dfName + " init - dataFile :" + dataFile.getParent() + "/" + dataFile.getName());
	    }

	    open();
	  }
	  
	  void forceWrittenMustOpen() throws Exception {
		  if (readOnly) {
			  throw new Exception("DataFile is opened readOnly :" + dataFile.getAbsolutePath());
		  }

		  if (channelData == null) {
			  throw new Exception("channel is null :" + dataFile.getAbsolutePath());
		  }

		  if (channelData.isOpen() == false) {
			  throw new Exception("channel is not open :" + dataFile.getAbsolutePath());
		  }
		  
		  // force(false) flushes file content only, not file metadata.
		  channelData.force(false);
	  }
	  
	  private static final byte[] endDataFilemarker = new byte[] {'-','1'}; 
	  /**
	   * The '-1' marker is written at the current end without advancing actDataPosition. It is
	   * written once the file is full, and open() treats a file that ends with it as full.
	   */
	  void writeEnd()  throws Exception {
				synchronized (this) {
					ByteBuffer buf = ByteBuffer.wrap(endDataFilemarker);
					channelData.write(buf, actDataPosition);
				}
	  }
	  
	  private boolean overflow = false;
	  SDataFilePointer write(SDataFileStoreRq rq) throws Exception  {
		  // Overflow is sticky. A full data file accepts no more writes, even small ones that
		  // would still fit.
		  if (overflow) {
			  return null;
		  }
		  
		  if (readOnly) {
			  throw new Exception("DataFile is opened readOnly :" + dataFile.getAbsolutePath());
		  }

		  boolean debug = log.isDebugEnabled();
		  
		  long stopAll = 0;
		  if (debug) stopAll = System.currentTimeMillis();
		  
		  // The codec semaphore limits how many writes run at the same time. It is not taken when
		  // the thread is already interrupted, and released in finally only if it was taken.
		  boolean acquired = false;
		  if (Thread.currentThread().isInterrupted() == false) {
			  access.getCodecSemaphore().acquire();
			  acquired = true;
		  }
		  
		  SDataFilePointer pointer = null;
		  int actDataPositionThread = 0;
		  
		  try {
		    byte[] buffer = rq.data();
		    byte[] metadata = rq.metadataToByteA();
			  
		    byte[] header = null;
		    if (rq.isWriteHeader()) {
		      // The header is "deflaterMode,metadataLength,dataLength;" in text. read() parses
		      // this same format back, so both sides must change together.
		      header = (rq.deflaterMode() + "," + metadata.length + "," + buffer.length + ";").getBytes();  
		    } else {
		      header = new byte[0];
		    }
      
		    int totalLen = 0;
		    // ------------------ create -> append to dataFile   ------------------
		    if (channelData == null) {
		      open();
		    }
      
		    if (channelData.isOpen() == false) {
		      log.warn(dfName + " is NOT open - try to close and reopen channel");
		      // close() clears channelData, so the following open() does not throw "already
		      // opened". It also recalculates actDataPosition from the file length.
		      close();
		      open();
		    }

		    // Reserve this write's region while holding the lock, then do the actual writes
		    // outside it. Concurrent writers each get a disjoint range starting at their own
		    // actDataPositionThread, so the writes may run in parallel.
		    synchronized (this) {
		      actWriteCnt++;
		      actDataPositionThread = actDataPosition;

		      totalLen = header.length + buffer.length + metadata.length;
		      // Records must fit completely below maxBytesStore. For example, header "1,10,100;"
		      // is 9 bytes, plus 10 metadata and 100 data bytes, gives totalLen 119, and 120 bytes
		      // are reserved. Once a record does not fit, overflow stays set: this write and every
		      // later one reserve nothing and return null, while a write that reserved its place
		      // before still writes it.
		      if (overflow || (actDataPosition + totalLen + 1) > maxBytesStore) {
		        overflow = true;
		        return null;
		      }
		      actDataPosition = actDataPosition + totalLen + 1; //+1 for tailing byte
		    }
      
        // -------------------- write start ----------------------
	      if (debug) log.debug("dataPosForThreaded for Thread is :" + actDataPositionThread);
	      
		    long gettingWritePositionIn = 0;
		    if (debug) gettingWritePositionIn = System.currentTimeMillis() - stopAll;
		    // len covers header, metadata and data but not the trailing byte. The pointer length
		    // therefore is one less than the reserved space.
		    int len = header.length + metadata.length + buffer.length;
        
	      if (debug) {
	    	  long dfLen = dataFile.length();
	    	  log.debug(dfName + " write Data startAt:" + actDataPositionThread + ", bLen :" + len + ", DataFileLen :" + dfLen + ".b/" + (dfLen / 1024) / 1024 + ".mb"); 
	      }
		    
		    //metadata, data and header are written separately at their reserved positions, the
		    //header last, so a reader that finds the header finds the whole record
		    ByteBuffer buf = ByteBuffer.wrap(metadata);
		    channelData.write(buf, actDataPositionThread + header.length);
		    
		    buf = ByteBuffer.wrap(buffer);
		    channelData.write(buf, actDataPositionThread + header.length + metadata.length);

		    //tailing byte after the data
		    buf = ByteBuffer.wrap(nullByte);
		    int bufferStartPos = actDataPositionThread + header.length + metadata.length;
		    channelData.write(buf, bufferStartPos + buffer.length);

		    buf = ByteBuffer.wrap(header);
		    channelData.write(buf, actDataPositionThread);
        
        // -------------------- result ----------------------
        //Pointer to our new data position
	  	    pointer = new SDataFilePointer(dataFile.getName(),actDataPositionThread, len);
		    // The data starts after the header and the metadata. readDataOnly() later uses these
		    // values to read only the data part.
		    pointer.setBufferLen(buffer.length);
		    pointer.setBufferStartPos(bufferStartPos);
		    pointer.setHeaderLen(header.length);
		    
		    // ------------------ responses  --------------------------
        if (rq.isForceWrite()) {
          if (debug) log.debug(dfName + " write Data force channelData write");
          channelData.force(false);
        } 
        
        if (debug) {
          stopAll = System.currentTimeMillis() - stopAll;
          totalWritten = totalWritten + totalLen;
          totalUncompressed = totalUncompressed + rq.getUncompressedSize() + header.length;
          double writtenMB = totalWritten / 1024.0 / 1024.0;
          double uncompressedMB = totalUncompressed / 1024.0 / 1024.0;
          
          log.debug(dfName + " write done to DataFile '" + dataFile.getName() + "' -> bLen '" + rq.data().length + 
        		  "' allDone in'" + stopAll + ".ms, gettingWritePositionIn :" + gettingWritePositionIn +".ms" + 
        		  " - DataFile is '" + formatDouble(100.00 / maxBytesStore * actDataPosition) + "%' full" +
        		  ", written :" + formatDouble(writtenMB) + ".mb, uncompressed :" + formatDouble(uncompressedMB) + ".mb"
        		  );
        }
      
		    return pointer;
      
		  } finally {
			  if (acquired) {
				  access.getCodecSemaphore().release();
			  }
			  
			  synchronized (this) {
				  actWriteCnt--;
			  }
		  }
	  }	  
	  
	  public long getHighestWriteFinishStartPos() {
	    return highestWriteFinishStartPos;
	  }
	  

	  /**
	   * This counts writes that are currently in flight. It is incremented inside the reservation
	   * lock and decremented in write()'s finally block.
	   */
	  public int getActWriteCnt() {
	    return actWriteCnt;
	  }	  
	  

	  public void forceWrite() throws IOException {
	    if ((channelData != null) && (channelData.isOpen())) {
	      long stop = System.currentTimeMillis();
	      channelData.force(false);
	      log.debug(dfName + " FORCE channelData write in :" + (System.currentTimeMillis() - stop));
	    }
	  }	  
	  
	  /**
	   * read metadata and data
	   * @throws Exception
	   */
	  SDataFileReadRsp readAll(SDataFilePointer fp) throws Exception {
	    return read(fp , false);
	  }
	  
	  /**
	   * read just metadata
	   */
	  SDataFileReadRsp readMetadata(SDataFilePointer fp) throws Exception {
	    return read(fp , true);
	  }
	    	  	  
	  SDataFileReadRsp read(SDataFilePointer fp, boolean readOnlyMetadata) throws Exception {
	    int tokenCnt = 0;
	    int deflaterMode = 0;
	    int metadataLen = -1;
	    int bufferLen = -1;
      
      int startPos = fp.startPos();
      int initLen = 0;

      //check last position for '-1' marker (that we not reading the last empty block)
      if ((startPos >= 0) && (fp.len() <= 0)) {
        //check if its on last position and this is the end marker '-1'
        ByteBuffer buf = ByteBuffer.allocate(endDataFilemarker.length); 
        // A pointer with no length is probing past the last record. Reading the two marker bytes
        // there, also at 0 in a file that a record too large for it ended, means the file holds
        // nothing more.
        channelData.read(buf, startPos);
        
        byte[] marker = buf.array();
        if ((endDataFilemarker[0] == marker[0]) && (endDataFilemarker[1] == marker[1])) {  //'-1'
          return null; //its the end - nothing more to read ..
        }
      }
      
      ByteArrayOutputStream outInit = new ByteArrayOutputStream();
      while (true) {
        ByteBuffer buf = ByteBuffer.allocate(1);
        int read = channelData.read(buf, startPos);
        startPos ++;
        
        initLen++;
        // A header holds at most 50 bytes up to and including ';'. Anything longer is treated as a
        // corrupt position rather than being scanned further.
        if (initLen > 50) {
          throw new Exception("unable to find allocation marker");
        }
        
        // At end of file, or at a zero byte where the header should be (a preallocated file, or a
        // record whose header is not written yet), a pointer with a known length is an error. A
        // probing pointer (len <= 0) instead gets a response with mode -1 and pointer length -1,
        // which means no record.
        if (read <= 0 || buf.array()[0] == 0) {
          if (fp.len() > 0) {
            throw new Exception("unable to read buffer");
          } else {
            SDataFileReadRsp rsp = new SDataFileReadRsp(-1);
            rsp.setFilePointer(new SDataFilePointer(null, fp.startPos(), -1));
            return rsp;
          }
        }
        
        byte current = buf.array()[0];
        if (current == ';') {
          break; 
        }
        
        //compressMode, metasize, dataSize - 
        if (current == ',') {
          tokenCnt ++;
          
          // The first token is the deflater mode and the second is the metadata length. Everything
          // after the second comma, up to ';', is the data length.
          if (tokenCnt == 1) {
            deflaterMode = Integer.parseInt(new String(outInit.toByteArray()));
          } else if (tokenCnt == 2) {
            metadataLen = Integer.parseInt(new String(outInit.toByteArray()));
          } 

          outInit.reset();
          
        } else {
          outInit.write(current);
        }
      }
      
      bufferLen = Integer.parseInt(new String(outInit.toByteArray()));

      
      //readMetadata
      SDataFileReadRsp rsp = new SDataFileReadRsp(deflaterMode);
      rsp.setFilePointer(fp);
      
      ByteBuffer buf = ByteBuffer.allocate(metadataLen);
      channelData.read(buf, startPos);
      byte[] metadata = buf.array();
      rsp.setMetadata(metadata);

      fp.setBufferStartPos(startPos + metadataLen);
      fp.setBufferLen(bufferLen);
      // initLen counts every header byte including ';'. For "1,10,100;" it is 9, so len becomes 9
      // + 10 + 100 = 119, which matches what write() stored.
      fp.setHeaderLen(initLen);
      fp.setLen( initLen + metadataLen + bufferLen);

      //read data
      if (readOnlyMetadata == false) {
        buf = ByteBuffer.allocate(bufferLen);
        channelData.read(buf, startPos + metadataLen);
        byte[] data = buf.array();
        rsp.setData(data);
      }
      
      return rsp;
	  }

    
  public byte[] readDataOnly(SDataFileReadRsp rsp) throws Exception {

    ByteBuffer buf = ByteBuffer.allocate(rsp.getFilePointer().bufferLen());
    channelData.read(buf, rsp.getFilePointer().bufferStartPos());
    rsp.setData(buf.array());
    return rsp.data();
  }

	  
	  private void open() throws Exception {
	    log.debug(dfName + " start to open -> data '" + dataFile.getName());
	    if (channelData != null) {
	      throw new Exception("DataFile already opened ? :DataFile '" + dataFile.getName());
	    }
	    
	    long stop = System.currentTimeMillis();
	    
	    //Filelock for writable dataFiles
	    if (readOnly == false) {
	    	// Only writable files take the lock file. Read-only instances can open the same data
	    	// file alongside a writer.
	    	fsLock = new SDataFileLock(new File(dataFile.getParent(), dataFile.getName() + ".lock"));
	    	fsLock.tryLockFileForced(); //try to lock the file
	    }
    
    rafChannelData = new RandomAccessFile(dataFile, (readOnly ? "r" : "rw"));
    channelData = rafChannelData.getChannel();
    // A writable file resumes after its last record, found by reading the headers from 0, so a
    // preallocated file of zeros starts at 0. A file that ends with the end marker counts as full,
    // so the next write moves to a new file that readers which passed the marker still see. The
    // int cast limits a data file to sizes below 2 GB.
    actDataPosition = (int) dataFile.length();
    if (readOnly == false) {
      actDataPosition = 0;
      SDataFileReadRsp rsp;
      while ((rsp = read(new SDataFilePointer(dfName, actDataPosition, -1), true)) != null && rsp.getFilePointer().len() != -1) {
        actDataPosition = actDataPosition + rsp.getFilePointer().len() + 1;
      }
      overflow = (rsp == null);
    }

    if (log.isDebugEnabled()) {
      log.debug(dfName + " open -> indexFile (exists) recalculated actDataPosition '" + actDataPosition + "' - done in :" + ((System.currentTimeMillis() - stop)));
      log.debug(dfName + " opened -> dataFile '" + dataFile.getName());
    }
	  }
	  
	  void close() throws IOException  {
	    synchronized (this) {
	        try {
	        	
	        	if (channelData == null) {
	        		log.trace(dfName + " close -> already closed -> data '" + dataFile.getName());
	        		return;
	        	}
	        	
		        log.trace(dfName + " start to close -> data '" + dataFile.getName() + "'");
		        try {
		          channelData.close();
		          rafChannelData.close();
		        } catch (IOException e) {
		          log.error(dfName + " Error close dataOut '" + dataFile.getName() + "', err:" + e.getMessage(), e);
		        }
		        
		        channelData = null;
		        log.debug(dfName + " closed -> dataFile '" + dataFile.getName() + "'");
	        } finally {
	 	    	// This runs even when closing the channel failed, so the lock is released and the
	 	    	// lock file is removed.
	 	    	if (fsLock != null) {
	 	    		fsLock.releaseFileLock();
	 	    		boolean removed = fsLock.getFile().delete();
	 	    		if (removed == false) {
	 	    			log.warn("unable to remove file :" + fsLock.getFile().getAbsolutePath());
	 	    		}
	 	    	}
	        	
	        }
	        
	    }
	  }

	  public File getDataFile() {
	    return dataFile;
	  }

	  

		public static String usedMemoryToString() {
			Runtime run = Runtime.getRuntime();
			long used = run.totalMemory() - run.freeMemory();
			StringBuilder b = new StringBuilder();
			b.append("\r\n-------------- usedMemory --------------");
			b.append("\r\n----usedMemory  > ").append(used).append("  (")
					.append((used / 1024) / 1024).append(")");
			b.append("\r\n----totalMemory > ").append(run.totalMemory())
					.append("");
			b.append("\r\n----freeMemory  > ").append(run.freeMemory())
					.append("");
			b.append("\r\n----maxMemory   > ").append(run.maxMemory())
					.append("");
			b.append("\r\n---------------------------------------\r\n");
			return b.toString();
		}	  
	  
		private static DecimalFormat dmf = new DecimalFormat("#.##");
		public static synchronized String formatDouble(double d) {
			// Decimal separators from comma locales become '.', so log output looks the same under
			// every locale.
			return dmf.format(d).replace(",", ".");
		}
		
		public boolean isClosed() {
			return (channelData == null);
		}

}
