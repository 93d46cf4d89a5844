package com.lanbelor.sfsbuffer;

/**
* I am a Listener for an SDataFile from the SDataFileAccess
 * I will supply informations about a finished write to a SDataFile buffer to my listeners 
 *
 */
public interface SDataFileListener {

	/**
	 * Called after each successful write while the access's monitor is held, so a slow listener
	 * delays other writers.
	 */
	public  void endWriteFile(SDataFile dataFile, SDataFileStoreRq rq, SDataFilePointer pointer );

}
