import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Score{
  /**
   * An empty pnode keeps the default name.
   */
  public Score(String pname,String pnode){
    storePrefix=pname;
    if(!pnode.equals("")){
      name=pnode;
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
      score[0]=recordInputStream.readShort(); //Load score and name data
      score[1]=recordInputStream.readShort();
      wave=recordInputStream.readShort();
      timeStamp=recordInputStream.readUTF();
      name=recordInputStream.readUTF();
      info=recordInputStream.readUTF();
      extra=recordInputStream.readUTF();
      rs.closeRecordStore();

    }
    catch(Exception e) { //Create the records with default values
      try{
        ByteArrayOutputStream dataByteArray = new ByteArrayOutputStream();
        DataOutputStream recordDataOutputStream = new DataOutputStream(dataByteArray); //Convert data to output stream
        recordDataOutputStream.writeShort(score[0]);
        recordDataOutputStream.writeShort(score[1]);
        recordDataOutputStream.writeShort(0);
        timeStamp= new java.util.Date().getTime()+"";
        recordDataOutputStream.writeUTF(timeStamp);
        recordDataOutputStream.writeUTF(name);
        recordDataOutputStream.writeUTF(info);
        recordDataOutputStream.writeUTF(extra);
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
         startupOutput.writeShort((short)10);
         startupOutput.writeInt(0);
         startupOutput.writeShort(1);
         startupOutput.writeShort(15);
         startupOutput.writeShort(31);
         startupOutput.writeInt(0);
         startupOutput.writeShort(1);
         startupOutput.writeInt(50);
         // The 19 zero bytes match the 19 bytes loadStats reads into player 9 to 27.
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
       savedState[0]=(int)statInput.readShort();
       savedState[1]=(int)statInput.readShort();
       savedState[2]=statInput.readInt();
       savedState[3]=(int)statInput.readShort();
       savedState[4]=(int)statInput.readShort();
        savedState[5]=(int)statInput.readShort();
        savedState[6]=statInput.readInt();
        savedState[7]=(int)statInput.readShort();
        savedState[8]=statInput.readInt();
        // player 28 is never filled and stays 0.
        for(int statI=9;statI<28;statI++)
          savedState[statI]=statInput.readByte();
        savedState[29]=statInput.readInt();
        rs.closeRecordStore();
    }
    catch(Exception ix) {
    }
  }
  /**
   * Writes 18 bytes from ap, psp_, level and misc, not the 19 loadStats reads, so each field that
   * follows shifts by one byte.
   */
  public static void saveStats(int[] skill_exp,int[] mhp,int[] ap,int php_,int psp_,int level,int[] misc,int player5){
    RecordStore rs = null;
    try {
       rs = RecordStore.openRecordStore("RPG Database", true); //Get store and create it if it does not exist
       ByteArrayOutputStream statsOutput = new ByteArrayOutputStream(); //Convert player attributes to output stream
       DataOutputStream recordDataOutputStream = new DataOutputStream(statsOutput);
            recordDataOutputStream.writeShort(skill_exp[0]);
            recordDataOutputStream.writeShort(skill_exp[1]);
            recordDataOutputStream.writeInt(skill_exp[2]);
            recordDataOutputStream.writeShort(skill_exp[3]);
            recordDataOutputStream.writeShort(mhp[0]);
            recordDataOutputStream.writeShort(mhp[1]);
            recordDataOutputStream.writeInt(mhp[2]);
            recordDataOutputStream.writeShort(mhp[3]);
            recordDataOutputStream.writeInt(php_);
            for(int misci=0;misci<9;misci++)
              recordDataOutputStream.writeByte(ap[misci]);
            recordDataOutputStream.writeByte(psp_);
            recordDataOutputStream.writeByte(level);
            for(int misci=0;misci<8;misci++)
              recordDataOutputStream.writeByte(misc[misci]);
            recordDataOutputStream.writeInt(player5);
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
  public final void update(int paramShort,int paramShort4,String paramString1,String paramString2){
    // A zero best score counts as unset, so the first nonzero score always becomes the best.
    if((paramShort<score[0])||(score[0]==0)) {
     // Values outside the short range make parseShort throw NumberFormatException, which is not
     // caught here.
     score[0]=Short.parseShort(""+paramShort); //Keep the lowest nonzero score as the best one
    }
    score[1]=Short.parseShort(""+paramShort); //Always update current score and name
    wave=Short.parseShort(""+paramShort4);
    name=paramString1;
    info=paramString2;
    extra=extra;
    RecordStore rs = null;
    try {
       rs = RecordStore.openRecordStore(storePrefix+"RPGHIGHSCORE", true); //Get store and create it if it does not exist
       ByteArrayOutputStream saveOutput = new ByteArrayOutputStream();
       DataOutputStream recordDataOutputStream = new DataOutputStream(saveOutput); //Convert player attributes to output stream
            recordDataOutputStream.writeShort(score[0]);
            recordDataOutputStream.writeShort(score[1]);
            recordDataOutputStream.writeShort(wave);
            recordDataOutputStream.writeUTF(timeStamp);
            recordDataOutputStream.writeUTF(name);
            recordDataOutputStream.writeUTF(info);
            recordDataOutputStream.writeUTF(extra);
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
  public String name=""+"",info=""+"",extra=""+"",timeStamp=""+"";
  public String storePrefix=""+"";
  public short[] score={0,0};
  public short wave;
  public int[] savedState=new int[30];
}
