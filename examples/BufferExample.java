import java.io.File;

import com.lanbelor.sfsbuffer.SDataFile;
import com.lanbelor.sfsbuffer.SDataFileAccess;
import com.lanbelor.sfsbuffer.SDataFilePointer;
import com.lanbelor.sfsbuffer.SDataFileQueuedReader;
import com.lanbelor.sfsbuffer.SDataFileReadRsp;
import com.lanbelor.sfsbuffer.SDataFileStoreRq;

/**
 * Writes a few records into a buffer in the folder given as argument, reads one back by its
 * pointer and drains all new records with a queued reader.
 */
public class BufferExample {

	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		SDataFileAccess access = SDataFileAccess.accessReadWrite("example", folder, new File(folder, "data"), 1, 4);
		SDataFilePointer first = access.write(new SDataFileStoreRq("hello".getBytes(), false, "greeting", "en"));
		access.write(new SDataFileStoreRq("some text, some text, some text, some text".getBytes(), 9, false, "text", "compressed"));
		access.write(new SDataFileStoreRq("bye".getBytes(), true, "greeting", "en"));

		SDataFileReadRsp rsp = access.readAll(SDataFilePointer.toDataFilePointer(first.toID()));
		System.out.println("read back " + first.toID() + " : " + new String(rsp.data()));

		// the constructor reads until exitReader is called; a second run on the same folder
		// resumes after the records this one read
		new SDataFileQueuedReader(access, "printer") {
			public void next(SDataFileReadRsp rsp) {
				System.out.println("queued " + SDataFileStoreRq.metadataToString(rsp.metadata()) + " : " + new String(rsp.data()));
			}

			protected boolean noMoreDataAvailable(SDataFileAccess access, SDataFile df) {
				exitReader(false);
				return true;
			}
		};
		access.close();
	}
}
