/*
 * Collects one collection's pending sync changes in three lists of new, updated and deleted items.
 * The constructor creates the lists empty, and nothing here replaces them. The getters hand out
 * the live lists, which ExchangeSyncContentChunker reads to split one large change set into
 * smaller ones.
 */
package com.pelvitec.eas.protocol.entity;

import java.util.LinkedList;
import java.util.List;

public class ExchangeSyncContent<T extends SyncCollection> {

   private String mCollectionId;

   private List<T> mNewItems;
   private List<T> mDeletedItems;
   private List<T> mUpdatedItems;

   public ExchangeSyncContent() {
      mNewItems = new LinkedList<T>();
      mDeletedItems = new LinkedList<T>();
      mUpdatedItems = new LinkedList<T>();
   }

   public String getCollectionId() {
      return mCollectionId;
   }

   public void setCollectionId(String collectionId) {
      mCollectionId = collectionId;
   }

   /**
    * False only when all three lists are empty.
    */
   public boolean hasChanges() {
      return !(mNewItems.isEmpty() && mDeletedItems.isEmpty() && mUpdatedItems.isEmpty());
   }

   public void addNewItem(T msg) {
      mNewItems.add(msg);
   }

   /**
    * A null list is ignored; otherwise all its items are appended in order.
    */
   public void addNewItems(List<? extends T> msgs) {
      if (msgs != null) {
         mNewItems.addAll(msgs);
      }
   }

   public List<T> getNewItems() {
      return mNewItems;
   }

   public void addDeleted(T deletedItem) {
      mDeletedItems.add(deletedItem);
   }

   public List<T> getDeleted() {
      return mDeletedItems;
   }

   public List<T> getChanged() {
      return mUpdatedItems;
   }

   public void addUpdate(T changedItem) {
      mUpdatedItems.add(changedItem);
   }
   
   /**
    * A linear scan that matches either the same instance or a deleted item whose server id equals
    * this item's server id.
    */
   public boolean isInDeleted(T item){
	   
	   for(T deleteT : mDeletedItems){
		   if(item == deleteT || item.getServerId().equals( deleteT.getServerId())){
			   return true;
		   }
	   }
	   
	   return false;
   }

   /**
    * The debug dump lists new, then updated, then deleted items, one per line.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append("===============START ExchangeSyncContent Content===============\n");
      sb.append("=============== NEW ITEMS                       ===============\n");
      for (SyncCollection items : mNewItems) {
         sb.append(items.toString()).append('\n');
      }
      sb.append("=============== UPDATED ITEMS                   ===============\n");
      for (SyncCollection items : mUpdatedItems) {
         sb.append(items.toString()).append('\n');
      }
      sb.append("=============== DELETED ITEMS                   ===============\n");
      for (SyncItem  items : mDeletedItems) {
         sb.append(items.toString()).append('\n');
      }

      sb.append("===============ExchangeSyncContent Content END ===============\n");

      return sb.toString();
   }
}
