/*
 * Reads reply frames from a UHF reader's input stream and checks them. getRecvData collects bytes
 * until isWholeReply judges the reply complete. recvSetBaud and recvInventoryRealTime then parse
 * that reply, and isRecvData validates each frame's head, length and checksum. With the
 * no-argument constructor the stream stays null, and getRecvData returns null.
 */
package com.android.hdhe.uhf.reader;

import android.util.Log;

import com.android.hdhe.uhf.readerInterface.RecvDataInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RecvDataManager implements RecvDataInterface{

	private InputStream in;
	
	public RecvDataManager(){
		
	}
	public RecvDataManager(InputStream in){
		this.in = in;
	}
	
	public boolean recvSetBaud(){
		boolean set_success = false;
		// the first response is read and discarded
		byte [] recv1 = getRecvData(in);
		try {
			// Waits 100 ms between the two reads.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte [] recv2 = getRecvData(in);
		int isRecv = isRecvData(recv2);
		if(isRecv == 0){
			// Byte 3 holds the command code and byte 4 the status, the same command position
			// isWholeReply checks.
			if((recv2[3] == SendCommendManager.CMD_SET_BAUDRATE) && (recv2[4] == SendCommendManager.SUCCESS)){
				set_success = true;
			}
		}
		return set_success;
	}

	public List<String> recvInventoryRealTime() {
		List<String> listEPC = new ArrayList<String>();
		byte [] recv = getRecvData(in);
		String dataBuffer = Tools.Bytes2HexString(recv, recv.length);
		//判断返回的数据有无应答码(是否寻到卡)
		if(recv.length > 24){
			// Drops the last 24 hex characters, which are the round's 12-byte end frame.
			String temp = dataBuffer.substring(0, dataBuffer.length() - 24);
			// Each tag frame is 21 bytes (Len 0x13 plus 2), or 42 hex characters. For example, 54
			// bytes give 108 characters, 84 remain after the trim, so num is 2.
			int num = temp.length() / 42;
			String [] recv_buff = new String[num];
			byte [] epc_data = new byte[12];
			// Walks frames from last to first, so listEPC holds EPCs in reverse order of arrival.
			for (int i = num; i > 0; i--) {
				recv_buff[i - 1] = temp.substring((i -1) * 42, i * 42);

				byte[] card_data = Tools.HexString2Bytes(recv_buff[i - 1]);

				int isEPCdata = isRecvData(card_data); 
				if(isEPCdata == 0){
					// Bytes 7 to 18 of a valid tag frame are copied as the 12-byte EPC.
					System.arraycopy(card_data, 7, epc_data, 0, 12);
					String tmp = Tools.Bytes2HexString(epc_data, 12);
					listEPC.add(tmp);
				}
			}
		}else{
			Log.e("****inventory real time no card****",dataBuffer);
		}
		return listEPC;
	}
	
	/**
	 * Returns 0 if valid, -1 if shorter than 5 bytes, -2 for a wrong head, -3 for a length
	 * mismatch and -4 for a bad checksum.
	 */
	public int isRecvData(byte[] recv){
		if(recv.length < 5){
			return -1;
		}
		String data = Tools.Bytes2HexString(recv, recv.length);
		if(recv[0] != SendCommendManager.HEAD){
			return -2;
		}
		int recvDataLen = Integer.parseInt(data.substring(2,4), 16);
		// The Len byte counts every byte after itself, so a frame's total size is Len + 2.
		if(recvDataLen != (recv.length - 2)){
			return -3;
		}
		byte crc = SendCommendManager.checkSum(recv, recv.length - 1);
		if(crc != recv[recv.length - 1]){
			return -4;
		}
		return 0;
	}
	
	@Override
	public byte[] getRecvData(InputStream in){
		StringBuffer dataBuffer = new StringBuffer();
		dataBuffer.setLength(0);
		
		try {
			byte[] buffer = new byte[512];
			int recvLength;
			
			while(true){
				if(in == null) {
					return null;
				}
				int available = in.available();
				Log.e("------>>>>available", available + "");
				// The loop ends at end of stream or once a whole reply is collected. After an
				// IOException, the bytes read so far are returned.
				recvLength = in.read(buffer);
				if (recvLength <= 0) {
					break;
				} else {
					dataBuffer.append(Tools.Bytes2HexString(buffer, recvLength));
				}
				// Stops once the reply is whole; see isWholeReply.
				if(isWholeReply(Tools.HexString2Bytes(dataBuffer.toString()))){
					Log.e("Receive data----->", dataBuffer.toString());
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return Tools.HexString2Bytes(dataBuffer.toString());
	}

	/**
	 * True when recv ends with a whole frame that is not a real-time inventory tag frame (Len 0x13,
	 * Cmd 0x89), which the round's end frame follows, or when a frame does not start with 0xA0.
	 */
	private static boolean isWholeReply(byte[] recv){
		int at = 0, last = 0;
		// Hops frame to frame using each length byte. For example, A0 04 … moves at forward by 6.
		while(at + 1 < recv.length && recv[at] == SendCommendManager.HEAD){
			last = at;
			at += 2 + (recv[at + 1] & 0xFF);
		}
		if(at < recv.length){
			// A lone trailing head byte means the frame is partial, so this waits for more data.
			return recv[at] != SendCommendManager.HEAD;
		}
		// Returns false if the last frame overran the data. It also returns false if the last
		// frame is a tag frame, because the end frame is still due.
		return at == recv.length && !(recv[last + 1] == 0x13 && recv[last + 3] == SendCommendManager.CMD_INVENTORY_REAL_TIME);
	}

}
