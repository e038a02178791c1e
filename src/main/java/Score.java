import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Score{
  /**
   * An empty uid keeps the default userId.
   */
  public Score(String gid,String uid){
    storePrefix=gid;
    if(!uid.equals("")){
      userId=uid;
    }
    RecordStore rs = null;
    RecordEnumeration re = null;

    try {
       rs = RecordStore.openRecordStore(storePrefix + "RPGHIGHSCORE", true); //Get store and create it if it does not exist

       re=rs.enumerateRecords(null, null, true);//New RecordEnumeration

    // Only the first record is read; a missing or short record throws and the catch writes default
    // values.
    ByteArrayInputStream inputByteArray = new ByteArrayInputStream(rs.getRecord(re.nextRecordId())); //Convert record data to input stream
    DataInputStream recordInputStream = new DataInputStream(inputByteArray);
      score[0]=recordInputStream.readShort(); //Load score and userId data
      score[1]=recordInputStream.readShort();
      wave=recordInputStream.readShort();
      timeStamp=recordInputStream.readUTF();
      userId=recordInputStream.readUTF();
      phoneNumber=recordInputStream.readUTF();
      password=recordInputStream.readUTF();
      rs.closeRecordStore();

    }
    catch(Exception e) { //Create the records with default values
      try{
        ByteArrayOutputStream dataByteArray = new ByteArrayOutputStream();
        DataOutputStream recordDataOutputStream = new DataOutputStream(dataByteArray); //Convert data to output stream
        recordDataOutputStream.writeShort(score[0]);
        recordDataOutputStream.writeShort(score[1]);
        recordDataOutputStream.writeShort(0);
        timeStamp= new Date().getTime()+"";
        recordDataOutputStream.writeUTF(timeStamp);
        recordDataOutputStream.writeUTF(userId);
        recordDataOutputStream.writeUTF(phoneNumber);
        recordDataOutputStream.writeUTF(password);
        recordDataOutputStream.flush();
        recordDataOutputStream.close();
        byte save[]=dataByteArray.toByteArray();
        // rs is still open here when the read failed, so the default record is added before
        // finally closes it.
        rs.addRecord(save, 0, save.length);//Save result to next free record space
      }
      catch(Exception ignore) {
      }
    }
    finally{
      if(rs!=null)
        try{
          rs.closeRecordStore();//Close database after loading
        }
      catch(Exception ignore) {
      }
    }
  }
  public Score() {
    RecordStore rs = null;
    try {
       // Seeds one default stat record when the store is empty.
       rs = RecordStore.openRecordStore("RPG Database", true); //Get store and create it if it does not exist
       if(rs.getNumRecords()<1) {
         ByteArrayOutputStream startupDataOutput = new ByteArrayOutputStream();
         DataOutputStream startupOutput = new DataOutputStream(startupDataOutput);
         startupOutput.writeShort(31);
         startupOutput.writeShort(10);
         startupOutput.writeInt(0);
         startupOutput.writeShort(1);
         startupOutput.writeShort(15);
         startupOutput.writeShort(31);
         startupOutput.writeInt(0);
         startupOutput.writeShort(1);
         startupOutput.writeInt(50);
         // The 19 zero bytes match the 19 bytes loadStats reads into savedState 9 to 27.
         for(int savei=0;savei<19;savei++)
            startupOutput.writeByte(0);
         startupOutput.writeInt(0);
         startupOutput.close();
         byte startUpData[] = startupDataOutput.toByteArray();
         rs.addRecord(startUpData, 0, startUpData.length);//Save result to next free record space
      }
    }
    catch(Exception e) {}
    finally{
      if(rs!=null)
        try{
          rs.closeRecordStore();//Close database after loading
        }
      catch(Exception ignore) {}
      }
  }
  public static void deleteDatabase() {
	  try { RecordStore.deleteRecordStore("RPG Database"); } catch(Exception e){}
  }
  public void loadStats() {
    RecordStore rs = null;
    RecordEnumeration re = null;
    try {
       rs = RecordStore.openRecordStore("RPG Database", true); //Get store and create it if it does not exist
       // Only the first record of the enumeration is read, so records added later by saveStats are
       // not what this reads.
       re=rs.enumerateRecords(null, null, true);//New RecordEnumeration
       ByteArrayInputStream inputByteArray=new ByteArrayInputStream(rs.getRecord(re.nextRecordId())); //Convert record data to input stream
       DataInputStream statInput=new DataInputStream(inputByteArray);
       savedState=new int[30];
       savedState[0]=statInput.readShort();
       savedState[1]=statInput.readShort();
       savedState[2]=statInput.readInt();
       savedState[3]=statInput.readShort();
       savedState[4]=statInput.readShort();
        savedState[5]=statInput.readShort();
        savedState[6]=statInput.readInt();
        savedState[7]=statInput.readShort();
        savedState[8]=statInput.readInt();
        // savedState[28] is never filled and stays 0.
        for(int statI=9;statI<28;statI++)
          savedState[statI]=statInput.readByte();
        savedState[29]=statInput.readInt();
        rs.closeRecordStore();
    }
    catch(Exception ix) {
    }
  }
  /**
   * Writes 19 bytes from itemCounts, stage, chapter and levelFlags, the 19 that loadStats reads into
   * savedState 9 to 27.
   */
  public static void saveStats(int[] oitarStats,int[] lingStats,int[] itemCounts,int gold,int stage,int chapter,int[] levelFlags,int playTime){
    RecordStore rs = null;
    try {
       rs = RecordStore.openRecordStore("RPG Database", true); //Get store and create it if it does not exist
       ByteArrayOutputStream statsOutput = new ByteArrayOutputStream(); //Convert player attributes to output stream
       DataOutputStream recordDataOutputStream = new DataOutputStream(statsOutput);
            recordDataOutputStream.writeShort(oitarStats[0]);
            recordDataOutputStream.writeShort(oitarStats[1]);
            recordDataOutputStream.writeInt(oitarStats[2]);
            recordDataOutputStream.writeShort(oitarStats[3]);
            recordDataOutputStream.writeShort(lingStats[0]);
            recordDataOutputStream.writeShort(lingStats[1]);
            recordDataOutputStream.writeInt(lingStats[2]);
            recordDataOutputStream.writeShort(lingStats[3]);
            recordDataOutputStream.writeInt(gold);
            for(int misci=0;misci<9;misci++)
              recordDataOutputStream.writeByte(itemCounts[misci]);
            recordDataOutputStream.writeByte(stage);
            recordDataOutputStream.writeByte(chapter);
            for(int misci=0;misci<8;misci++)
              recordDataOutputStream.writeByte(levelFlags[misci]);
            recordDataOutputStream.writeInt(playTime);
            recordDataOutputStream.close();
            byte save[] = statsOutput.toByteArray();
            // Each save adds a new record rather than replacing one.
            rs.addRecord(save, 0, save.length);//Save result to next free record space
    }
    catch(Exception e) {}
    finally{
      if(rs!=null)
        try{
          rs.closeRecordStore();//Close database after saving
        }
        catch(Exception ignore) {}
      }
  }
  public final void update(int time,int ranked,String uid,String phone){
    // A zero best score counts as unset, so the first nonzero score always becomes the best.
    if((time<score[0])||(score[0]==0)) {
     // Values outside the short range make parseShort throw NumberFormatException, which is not
     // caught here.
     score[0]=Short.parseShort(""+time); //Keep the lowest nonzero score as the best one
    }
    score[1]=Short.parseShort(""+time); //Always update current score and userId
    wave=Short.parseShort(""+ranked);
    userId=uid;
    phoneNumber=phone;
    RecordStore rs = null;
    try {
       rs = RecordStore.openRecordStore(storePrefix+"RPGHIGHSCORE", true); //Get store and create it if it does not exist
       ByteArrayOutputStream saveOutput = new ByteArrayOutputStream();
       DataOutputStream recordDataOutputStream = new DataOutputStream(saveOutput); //Convert player attributes to output stream
            recordDataOutputStream.writeShort(score[0]);
            recordDataOutputStream.writeShort(score[1]);
            recordDataOutputStream.writeShort(wave);
            recordDataOutputStream.writeUTF(timeStamp);
            recordDataOutputStream.writeUTF(userId);
            recordDataOutputStream.writeUTF(phoneNumber);
            recordDataOutputStream.writeUTF(password);
            recordDataOutputStream.flush();            
            recordDataOutputStream.close();
            byte save[] = saveOutput.toByteArray();
            // Record 1 must already exist, as the constructor creates it; otherwise setRecord
            // throws and nothing is saved.
            rs.setRecord(1, save, 0, save.length);//Overwrite the first record
    }
    catch(Exception e) {}
    finally{
      if(rs!=null)
        try{
          rs.closeRecordStore();//Close database after saving
        }
      catch(Exception ignore) {}
      }
  }
  public String userId="",phoneNumber="",password="",timeStamp="";
  public String storePrefix="";
  public short[] score={0,0};
  public short wave;
  public int[] savedState=new int[30];
}
