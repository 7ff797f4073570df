package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class HistoryStore {

  /** Record store containing the data of the chat history. */
  RecordStore store = null;
  
  /** Owner of this record store. */
  Account owner;
  
  /** Total number of records in the record store. */
  private int numRecords = -1;
  
  /**
   * Constructor.
   * @param owner Owner of this record store.
   */
  private HistoryStore(Account owner) {
    this.owner = owner;
  } // HistoryStore
  
  /** Creates the history store for the given owner. */
  public static HistoryStore forOwner(Account owner) {
    return new HistoryStore(owner);
  } // forOwner
  
  /** Opens the appropriate record store (residing in owner). */
  public final void open(boolean doCreate) { 
    try {
      if (store == null) {
        // The store is opened only once; a failed open leaves it null, and callers have to cope
        // with that.
        store = RecordStore.openRecordStore(storeName(owner), doCreate);
      }
    } 
    catch (Exception e) {
      //In case of exception
      //history cannot be read or written.
    }
  } // open
  
  /** Closes the active record store. */
  public final void close() { 
    try {
      if (store != null) store.closeRecordStore();   
    }
    catch (Exception e) { }
    store = null;
    numRecords = -1;
  } // close
  
  /**
    * Appends an entry to the RecordStore
    * @param text the text of the entry   
    * @param type the type of the entry
    * @param date the date of the entry
    * @param time the time stored with the entry
    */ 
  public final synchronized void appendRecord(String text, byte type, String date, long time) {
	// Each append opens, writes and closes the store, and resets the cached count so the next
	// query sees the new record.
	this.open(true);
    try {      
      ByteArrayOutputStream baos 
        = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeByte(type);
      dos.writeUTF(date);
      dos.writeUTF(text);
	  dos.writeUTF(ByteWriter.formatTimestamp(time, false));
      byte[] data = baos.toByteArray();
      store.addRecord(data, 0, data.length);
    } 
    catch (Exception e) {};
    this.close();
    numRecords = -1;
  } // appendRecord

  /** Returns the name of the record store for a given owner. */
  private static String storeName(Account owner) {
    StringBuffer storeName = new StringBuffer("hist")
      .append(owner.getId());
    // RMS limits name length to max 32 chars
    if (32 < storeName.length()) {
      return storeName.toString().substring(0, 32);
    }
    return storeName.toString();
  } // storeName

  /** Returns the number of records in the active history. */
  public final int getRecordCount() {
    // The count is cached until close or append resets it to -1; a store that cannot be opened
    // counts as 0.
    if (numRecords < 0) {
      open(false);
      numRecords = 0;
      try {
        if (store != null) numRecords = store.getNumRecords();
      }
      catch (Exception ex) {}
    }
    return numRecords;
  } // getRecordCount

  /** Returns a history entry. */
  public final HistoryEntry readRecord(int idx) {    
    open(false);
    HistoryEntry e = new HistoryEntry();
    try {
      // RMS record ids start at 1, so index 0 maps to record 1. This assumes no records have been
      // deleted.
      byte[] data = store.getRecord(idx + 1);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      e.type = dis.readByte();
      e.date = dis.readUTF();
      e.text = dis.readUTF();
	  e.time = dis.readUTF();
    } catch (Exception ex) {
      e.type = 0;
      e.date = "";
      e.text = "";
      e.time = "";
    }
    return e;
  } // readRecord
  
  /** Opens the history viewing interface. */
  public final void openViewer() {
    new HistoryView(this).show();
  } // openViewer
  
  /** Deletes the whole record store. */
  public final void deleteStore() {
    close();
    String storeName = storeName(owner);   
    try {
      RecordStore.deleteRecordStore(storeName);
    } catch(Exception e){}
  } // deleteStore
  
  /**
   * Deletes all record stores with the "hist" prefx. Does not delete the
   * record store of the given owner.
   * @param exception  the owner whose record store should not be
   *    deleted. null = no exception.
   */
  public final void deleteOtherStores(Account exception) {
    close();
    String exStoreName = (exception == null) ? null : storeName(exception);
    try {
      String[] items = RecordStore.listRecordStores();
      for (int i = 0; i < items.length; i++) {
        String name = items[i];
        // A null exception name never equals an existing name, so every store starting with "hist"
        // is deleted, including this one.
        if (name.startsWith("hist") && !name.equals(exStoreName)) {
          try {
            RecordStore.deleteRecordStore(name);
          } catch (Exception e) {}
        }
      }
    } catch (Exception e) {}
  } // deleteOtherStores
  
  /** Closes the record store. */
  final synchronized void release() {
    close();
  } // release
} // HistoryStore
