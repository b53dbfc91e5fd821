/*
 * Stores strings in a MIDP record store, one string per record written with writeUTF, and opens
 * the named store with creation enabled. Callers use zero-based ids that are shifted by one,
 * because record store IDs start at 1. Failures are printed and then swallowed, so each method
 * returns normally: reads give an empty string and counts give 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RmsStore
{
 private RecordStore store = null;
 public RmsStore( String storeName )
 {
  try
  {
   store = RecordStore.openRecordStore( storeName, true );
  }
  catch( RecordStoreException e )
  {
   System.out.println("[RMS] " + e );
   e.printStackTrace();
  }
 }
 public void addRecord( String data )
 {
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  DataOutputStream dos  = new DataOutputStream( baos );
  try
  {
   dos.writeUTF( data );
  }
  catch( IOException e )
  {
   System.out.println( e );
   e.printStackTrace();
  }
  byte[] stored = baos.toByteArray();
  try
  {
   store.addRecord( stored, 0, stored.length );
  }
  catch( RecordStoreException e )
  {
   System.out.println( e );
   e.printStackTrace();
  }
 }
 public void close()
 {
  try
  {
   store.closeRecordStore();
  }
  catch( RecordStoreException e )
  {
   System.out.println( "[RMS] " + e );
   e.printStackTrace();
  }
 }
 public int getRecordCount()
 {
  // Stays 0 if getNumRecords throws for any reason, including when the store failed to open.
  int count = 0;
  try
  {
   count = store.getNumRecords();
  }
  catch( Exception e )
  {
  }
  return count;
 }
 public String readRecord( int id )
 {
  byte[] listHolder = null;
  try
  {
   // Id 0 reads record ID 1.
   listHolder = store.getRecord( id + 1 );
  }
  catch( RecordStoreException e )
  {
   System.out.println( e );
   e.printStackTrace();
  }
  // A failed getRecord leaves listHolder null, and readRecord then returns an empty string.
  if( listHolder == null )
   return "";
  ByteArrayInputStream bais = new ByteArrayInputStream( listHolder );
  DataInputStream dis  = new DataInputStream( bais );
  String data = "";
  try
  {
   data = dis.readUTF();
  }
  catch( Exception e )
  {
   System.out.println( e );
   e.printStackTrace();
  }
  return data;
 }
 public void updateRecord( String data, int id )
 {
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  DataOutputStream dos  = new DataOutputStream( baos );
  try
  {
   dos.writeUTF( data );
  }
  catch( IOException e )
  {
   System.out.println( e );
   e.printStackTrace();
  }
  byte[] listHolder = baos.toByteArray();
  try
  {
   // Uses the same one-based shift as readRecord, so it rewrites an existing record instead of
   // adding one.
   store.setRecord(id+1, listHolder, 0, listHolder.length );
  }
  catch( RecordStoreException e )
  {
   System.out.println( e );
   e.printStackTrace();
  }
 }
}
