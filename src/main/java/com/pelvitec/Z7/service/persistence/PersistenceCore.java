/*
 * Base for persistent record stores keyed by int record IDs; subclasses provide reading, writing,
 * listing and removing records, adding columns and destroying the store. The constructor records
 * the store's type and id and derives its name from them through getName, which toString returns.
 * getName prefixes most names with the id, builds sync store names from two bit fields of the id,
 * and gives a few types a fixed name shared by every id.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;

public abstract class PersistenceCore {
    public static final String TAG = "PersistenceCore";

    /**
     * Store types understood by getName; any other value yields a null name.
     */
    public final static int  TYPE_PENDING_TX            = 6;
    public final static int  TYPE_PENDING_ATTACHMENT_LOG = 7;
    public final static int  TYPE_CONTACT_CACHE         = 9;
    public final static int  TYPE_FOLDER                = 1;
    public final static int  TYPE_SYNC                  = 4;
    public final static int  TYPE_SYNC_TX_LOG           = 5;
    public final static int  TYPE_REMINDER        		= 11;
    public final static int  TYPE_CALENDAR_INDEX        = 12;
    public final static int  TYPE_CALENDAR_DATA         = 13;
    public final static int  TYPE_VOICE_MAIL            = 15;
    public final static int  TYPE_FEED_FOLDER			= 19;
    public final static int  TYPE_FEED_ITEM				= 20;
    
    /**
     * Set once in the constructor from getName; null when the type is unknown.
     */
    protected String  m_name;
    protected int     m_type;
    protected int     m_id;
    protected long    m_timestamp;
        
    /**
     * Used only by TYPE_SYNC naming: the low 8 bits of the id give the account part and bits 8 to
     * 23 the content part, while bits 24 and up are ignored.
     */
    public static final int ACCOUNT_ID_MASK = 0x000000ff;
    public static final int CONTENT_ID_MASK = 0x00ffff00;
    
    /////////////////////////////////////////////

    protected PersistenceCore(int type, int id){
        // getName is static and works only from its arguments, so calling it before m_type and
        // m_id are assigned gives the same name.
        m_name = getName(type, id);
        m_type = type;
        m_id = id;
    }// PersistenceCore

    /////////////////////////////////////////////

    abstract void destroyStore();

    /////////////////////////////////////////////

    abstract int setRecord(int _recId, Object _data) throws Exception;

    /////////////////////////////////////////////

    public abstract Object getRecord(int _recId);

    /////////////////////////////////////////////

    public abstract int[] getRecordIDs();

    /////////////////////////////////////////////

    public abstract List<Object> getRecords();

    /////////////////////////////////////////////

    public abstract boolean removeRecord(int id);

    /////////////////////////////////////////////

    public abstract boolean appendColumn(int recId, String name, String type) throws Exception;
    
    
    /////////////////////////////////////////////

    public String toString(){
        return m_name;
    }// toString

    /////////////////////////////////////////////

    public boolean equals(PersistenceCore _pCore){
        // Two stores match when id and type agree; the name is not compared, since it is derived
        // from these two.
        return (this.m_id   == _pCore.m_id   )
        &&     (this.m_type == _pCore.m_type );
    }// equals

    /////////////////////////////////////////////

    public static String getName(int _type, int _id){

        // Most types append a suffix to the decimal id: TYPE_FOLDER with id 3 gives "3.Z7Folders"
        // and TYPE_SYNC_TX_LOG with id 7 gives "7.syncTxLog.".
        String retVal = String.valueOf(_id);

        switch(_type){
            case TYPE_FOLDER                :{
                retVal  += ".Z7Folders";
                break;
            }
            case TYPE_FEED_FOLDER                :{
                retVal  += ".feed_folder";
                break;
            }
            case TYPE_FEED_ITEM                :{
                retVal  += ".feed_items";
                break;
            }
            // Reminder, pending attachment log and contact cache replace the id with a fixed name,
            // so every id of such a type maps to the same store name.
            case TYPE_REMINDER        :{
                retVal  = "reminder";
                break;
            }
            case TYPE_CALENDAR_INDEX        :{
                retVal  += ".calendar_index";
                break;
            }
            case TYPE_CALENDAR_DATA      :{
                retVal  += ".calendar_data";
                break;
            }
            case TYPE_VOICE_MAIL        :{
                retVal  += ".voice_mail";
                break;
            }
            case TYPE_SYNC                  :{
                // Example: id 0x0305 gives account part 0x05 and content part 0x0300 >> 8 = 3, so
                // the name is "5.sync.3".
                retVal  = (_id & ACCOUNT_ID_MASK) + ".sync." +  (((_id & CONTENT_ID_MASK) >> 8));
                break;
            }
            case TYPE_SYNC_TX_LOG           :{
                retVal  += ".syncTxLog.";
                break;
            }
            case TYPE_PENDING_TX            :{
                retVal  += ".pendingTx";
                break;
            }
            case TYPE_PENDING_ATTACHMENT_LOG:{
                retVal  = "pendingAttLog";
                break;
            }
            case TYPE_CONTACT_CACHE         :{
                retVal  = "contact_cache";
                break;
            }
            default :{
                // An unknown type is logged and returns null, which the constructor stores as the
                // name and toString then returns.
                retVal = null;
                Z7Logger.e(TAG, "STORE NAEM NOT FOUND:"+_type+" ["+_id+"]");
            }
        }

        return retVal;
    }// getName

}// PersistenceCore
