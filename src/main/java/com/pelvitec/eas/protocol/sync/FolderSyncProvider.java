package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a folder sync response from the stream given to the constructor.
 */
public class FolderSyncProvider extends Parser {

    public final static String TAG = "FolderSyncParser";
    
    // EAS Folder status codes
    public static final int FOLDER_STATUS_OK = 1;
    // The sync key is invalid
    public static final int FOLDER_STATUS_INVALID_SYNC_KEY = 9;
    
    public FolderSyncProvider(InputStream in) throws IOException {
    	setInput(in);
	}
    
    
    public EasSyncResponse<Folder> sync(EasSyncRequest<Folder> request) throws IOException, EasException {
    	checkStartDocumentTag(470);
    	
    	EasSyncResponse<Folder> respose = new EasSyncResponse<Folder>(new ExchangeSyncContent());
    	while(nextTag(0) != 3) {
    		if(tag == 460) {
    			// A non-OK status throws, so a sync key and folder changes read before it are
    			// lost.
    			checkSyncStatus(getValueInt()); 
    		} else if(tag == 466) {
    			respose.setSyncKey(getValue());
    		} else if(tag == 462) {
    			getFolderChanges(respose.getCommands());
    		} else {
    			skipTag();
    		}
    	}
    	
    	return respose;
    }
    
	/** Checks the sync status and throws proper exception on error 
	 * @throws EasException with proper EAS error code set
	 */
	private void checkSyncStatus(int status) throws EasException {
	    // Status 9 gets its own exception with code 16. Every other status other than 1 becomes an
	    // EasException with code 12.
	    switch (status) {
		case FOLDER_STATUS_OK:
			return;
		case FOLDER_STATUS_INVALID_SYNC_KEY:
			throw new EasInvalidSyncKeyException(EasException.CODE_INVALID_SYNC_KEY);
		default:
			throw new EasException(EasException.CODE_UNKNOWN_SYNC_STATUS, "Folder status error: "+status);
		}
	}
    
    private void getFolderChanges(ExchangeSyncContent<Folder> folders) throws IOException {
        List<Folder> addedFolders = new ArrayList<Folder>(); // We need to handle the added folders separately, since the
        // Root folder can come after its children folders in the XML.
        while (nextTag(462) != 3) {
            switch (tag) {
                case 463:
                    Folder newFolder = readFolder(tag);
                    // Keeps a parent ahead of its already-added children.
                    addFolderToProperPosition(addedFolders, newFolder);
                    break;
                case 464:
                    folders.addDeleted(readFolder(tag));
                    break;
                case 465:
                    folders.addUpdate(readFolder(tag));
                    break;
                case 471:
                    // the folder count is read but not used
                    getValueInt();
                    break;
                default:
                    skipTag();
            }
        }
        // Added folders are passed on in one batch, only after all of them have been ordered.
        if (!addedFolders.isEmpty()) {
            folders.addNewItems(addedFolders);
        }
    }
    
    
    /**
	 * Inserts the folder before the first already added folder that is its child.
	 */
	private void addFolderToProperPosition(List<Folder> addedFolders,
			Folder folder) {
		// Example: [C with parent B], then B arrives, giving [B, C]. Then A, the parent of B,
		// arrives, giving [A, B, C]. Only direct children are checked, and a root always goes to
		// index 0.
		int position = 0;
		if (!(folder.isRoot())) {
			for (Folder f : addedFolders) {
				String parentId = f.getParentId();
				if (parentId != null && parentId.equals(folder.getServerId())) {
					addedFolders.add(position, folder);
					// a parent of this folder added earlier must move ahead of it
					for (int i = position + 1; i < addedFolders.size(); i++) {
						String serverId = addedFolders.get(i).getServerId();
						if (serverId != null && serverId.equals(folder.getParentId())) {
							addFolderToProperPosition(addedFolders, addedFolders.remove(i));
							break;
						}
					}
					return;
				}
				position++;
			}
			
			// no child of this folder is in the list yet, we put it after last elements
			addedFolders.add(folder);

		} else {
			// we put the Root folder on top of the list!
			addedFolders.add(0, folder);
		}
	}

    /**
     * Used for added, deleted and updated folders alike. Fields the server does not send keep the
     * Folder defaults.
     */
    private Folder readFolder(int endingTag) throws IOException {
        Folder folder = new Folder();
        while (nextTag(endingTag) != 3) {
            switch (tag) {
                case 456:
                    folder.setServerId(getValue());
                    break;
                case 458:
                    folder.setType(getValueInt());
                    break;
                case 455:
                    folder.setDisplayName(getValue());
                    break;
                case 457:
                    folder.setParentId(getValue());
                    break;
                default:
                    skipTag();
            }
        }
        return folder;
    }

}
