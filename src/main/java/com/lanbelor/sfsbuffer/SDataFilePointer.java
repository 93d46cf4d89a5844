/*
 * Locates one stored record in a named data file by start offset and length, and turns that
 * location into a "name;start;len" text ID and back. The buffer, metadata and header fields start
 * at -1 and change only through their setters. The ID carries only name, start and length, so a
 * pointer rebuilt from an ID has those other fields at -1.
 */
package com.lanbelor.sfsbuffer;

public class SDataFilePointer
{   
    private int startPos = -1;
    private int len = -1;
    private int bufferStartPos = -1;
    private int bufferLen = -1;
    private int metadataLen = -1;
    private int headerLen = -1;
    private String dfFileName = null;

    public SDataFilePointer(String dfFileName, int startPos, int len) throws Exception{
        // -1 is accepted as the unset value that the fields also default to; anything lower is
        // rejected.
        if ( startPos < -1 ) throw new IllegalArgumentException("Given StartPosition for the SDataFilePointer is < -1!");
        if ( len < -1 ) throw new IllegalArgumentException("Given FileLength for the SDataFilePointer is < -1!");
        this.startPos = startPos;
        this.len = len;
        this.dfFileName = dfFileName;
    }
    /**
     * This method creates a new SDataFilePointerObject 
     * @param pointerID: ID to try to build the SDataFilePointerObject from
     * @return: A SDataFilePointerObject for the given Parameter-ID
     * @throws Exception
     */
    public static SDataFilePointer toDataFilePointer(String pointerID) throws Exception{
        if ( pointerID == null ) throw new IllegalArgumentException("Given PointerID to create a new SDataFilePointer from is NULL!");
        // Example: "a.data;120;64" splits into three parts, giving start 120 and length 64; parts
        // past the third are ignored, and a non-numeric part makes parseInt throw
        // NumberFormatException.
        String[] args = pointerID.split(";");
        if ( args.length < 3 ) throw new IllegalArgumentException("Unable to create SDataFilePointer with given arguments :" + pointerID);
        return new SDataFilePointer( args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }
    public String toID(){
        // Produces the exact text that toDataFilePointer parses, so the two round-trip name, start
        // and length.
        return dfFileName + ";" + startPos + ";" + len;
    }
    public int startPos(){
        return startPos;
    }
    public int len(){
        return len;
    }
    public void setLen(int len){
        // Changing the length here also changes the ID and filePath built afterwards.
        this.len = len;
    }
    public String dataFileName(){
        return dfFileName;
    }
    public String filePath(){
        return dfFileName + "," + startPos() + ":" + len();
    }
    @Override
	public String toString(){
        return "FilePointer [startPos:" + startPos + ", len:" + len +"]";
    }

	public int headerLen() {
		return headerLen;
	}

	public int bufferStartPos() {
		return bufferStartPos;
	}
	public void setBufferStartPos(int bufferStartPos) {
		this.bufferStartPos = bufferStartPos;
	}
	public int bufferLen() {
		return bufferLen;
	}
	public void setBufferLen(int bufferLen) {
		this.bufferLen = bufferLen;
	}
	public int metadataLen() {
		return metadataLen;
	}
	public void setMetadataLen(int metadataLen) {
		this.metadataLen = metadataLen;
	}
	public void setHeaderLen(int headerLen) {
		this.headerLen = headerLen;
	}

    
}
