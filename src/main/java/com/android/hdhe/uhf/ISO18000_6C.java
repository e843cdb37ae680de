/*
 * Provides a screen that reads, writes, locks and kills tags through a SendCommendManager built
 * over a serial port opened in onCreate. onCreate first builds the views and registers the
 * listeners. It then opens the port, powers the UHF module on and waits 150 ms before creating
 * cmdManager. If the port fails to open, cmdManager stays null, and every button handler checks
 * for that before sending anything. The two spinners store their selected positions in membank and
 * lockType, which the read, write and lock handlers use. onDestroy closes both streams, powers the
 * module off and closes port 13.
 */
package com.android.hdhe.uhf;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.hdhe.uhf.reader.SendCommendManager;
import com.android.hdhe.uhf.reader.SerialPort;
import com.android.hdhe.uhf.reader.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class ISO18000_6C extends Activity {
	private Spinner spinnerMemBank;
	/**
	 * Position 0–3 of spinnerMemBank, indexing strMemBank; passed unchanged to readFrom6C and
	 * writeTo6C.
	 */
	private int membank;
	private EditText editAddr;
	private EditText editLength;
	private EditText editPassword;
	private Button buttonRead;
	private Button buttonWrite;
	private EditText editWriteData;
	private EditText editReadData;
	private Button buttonClear;
	
	/**
	 * addr is set by both the read and write handlers; length is set only by the read handler,
	 * which also uses it to split the reply.
	 */
	private int addr;
	private int length;
	private final String TAG = "ISO1800-6C";
	/**
	 * The order here fixes the membank value, since the spinner position is stored directly: EPC
	 * is 1 and USER is 3.
	 */
	private final String[] strMemBank = {"RESERVE","EPC","TID","USER"};
	private ArrayAdapter<String> adapterMemBank;
	private Spinner spinnerLockType;
	private ArrayAdapter<CharSequence> adapterLockType;
	private Button buttonLock;
	private EditText editKillPassword;
	private Button buttonKill;
	/**
	 * Position in the arr_lockType spinner; passed unchanged to lock6C.
	 */
	private int lockType;
	private SerialPort mSerialPort;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private SendCommendManager cmdManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iso1800_6c);
		// Keeps the soft keyboard hidden when the screen opens, even though several fields take
		// text.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		initView();
		listener();
		
		try {
			// Failures are only printed, which leaves mSerialPort null for the check below.
			mSerialPort = new SerialPort(13,115200,0);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Returning here leaves cmdManager null, so read and write show failure toasts and lock,
		// kill and the clear button do nothing.
		if (mSerialPort == null) {
			Log.e(TAG, "serialport init fail");
			return;
		}
		mSerialPort.uhfPowerOn();
		mInputStream = mSerialPort.getInputStream();
		mOutputStream = mSerialPort.getOutputStream();
		try {
			// Waits 150 ms after power-on before any command can be sent.
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cmdManager = new SendCommendManager(mInputStream, mOutputStream);
	}
	/**
	 * init view
	 */
	private void initView(){
		spinnerMemBank = findViewById(R.id.spinner_membank);
		editAddr = findViewById(R.id.edittext_addr);
		editLength = findViewById(R.id.edittext_length);
		editPassword = findViewById(R.id.editTextPassword);
		buttonRead = findViewById(R.id.button_read);
		buttonWrite = findViewById(R.id.button_write);
		buttonClear = findViewById(R.id.buttonReadClear);
		buttonLock = findViewById(R.id.button_lock_6c);
		buttonKill = findViewById(R.id.button_kill_6c);
		editKillPassword = findViewById(R.id.edit_kill_password);
		editWriteData = findViewById(R.id.edittext_write);
		editReadData = findViewById(R.id.linearLayout_readData);
		
		// Positions in this adapter match the strMemBank indices, so the spinner position can be
		// used as the membank value.
		adapterMemBank = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,strMemBank);
		adapterMemBank.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		spinnerLockType = findViewById(R.id.spinner_lock_type);
		adapterLockType = ArrayAdapter.createFromResource(this, R.array.arr_lockType,android.R.layout.simple_spinner_item);
		adapterLockType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinnerLockType.setAdapter(adapterLockType);
		spinnerMemBank.setAdapter(adapterMemBank);
	}
	/**
	 * listener
	 */
	private void listener(){
		buttonRead.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				String strAddr = editAddr.getText().toString().trim();
				String strLength = editLength.getText().toString().trim();
				String passwordStr = editPassword.getText().toString().trim();
				// trim() never returns null, so only the emptiness tests can reject input here.
				if(strAddr != null && strLength != null && !"".equals(strAddr) && !"".equals(strLength)){
					  try {
						  // Both values are parsed as decimal, so "10" means address 10, not 0x10.
						  addr = Integer.parseInt(strAddr);
						  length = Integer.parseInt(strLength);
					  } catch (NumberFormatException e) {
						  Toast.makeText(getApplicationContext(), "起始地址和数据长度输入有误", Toast.LENGTH_SHORT).show();
						  return;
					  }
					  if(length == 0){
						  Toast.makeText(getApplicationContext(), "数据长度不能为0", Toast.LENGTH_SHORT).show();
						  return;
					  }
					  // The password is converted without the 8-hex-digit check that the write
					  // path applies.
					  byte[] data = cmdManager == null ? null : cmdManager.readFrom6C(membank,addr,length,Tools.HexString2Bytes(passwordStr));
					  if(data != null){
						  // Example: with length 2 the last 8 hex characters are data, so a
						  // 32-character reply gives EPC characters 0–23 and data characters
						  // 24–31.
						  String strData = Tools.Bytes2HexString(data, data.length);
						  // the response holds the EPC followed by the requested words (4 hex chars each)
						  editReadData.append(" EPC:"+strData.substring(0, strData.length() - 4*length)+"\n");
						  editReadData.append(" Data:"+strData.substring(strData.length()-4*length, strData.length())+"\n\n");
						  Log.e(TAG, Tools.Bytes2HexString(data, data.length));
						  try {
							// Blocks the calling UI thread for one second after each successful
							// read.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					  } else{
						 Toast.makeText(getApplicationContext(), "读取数据失败", Toast.LENGTH_SHORT).show(); 
					  }
				}else{
					Toast.makeText(getApplicationContext(), "起始地址和数据长度不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		buttonWrite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String strAddr = editAddr.getText().toString().trim();
 				// The address is read before any other check and is shared with the read path
 				// through the addr field.
 				try {
 					addr = Integer.parseInt(strAddr);
 				} catch (NumberFormatException e) {
 					Toast.makeText(getApplicationContext(), "起始地址输入有误", Toast.LENGTH_SHORT).show();
 					return;
 				}
 				Log.i(TAG, "button write");
 				byte[] dataBytes = null;
 				byte[] password = null;
 				boolean writeFlag = false;
 				String writeData = editWriteData.getText().toString().trim();
 				String strPassword = editPassword.getText().toString().trim();
 				// checkPassword accepts exactly 8 hex characters, so shorter, longer or empty
 				// input is rejected before anything is sent.
 				if(strPassword == null || !checkPassword(strPassword)){
 					Toast.makeText(getApplicationContext(), "密码输入有误", Toast.LENGTH_SHORT).show();
 					return;
 				}else
 					password = Tools.HexString2Bytes(strPassword);
 				// Empty data only shows a toast. There is no return, but nothing else runs, so no
 				// command is sent.
 				if(writeData == null || "".equals(writeData)){
 					Toast.makeText(getApplicationContext(), "写入数据为空，请输入", Toast.LENGTH_SHORT).show();
 				}else{
 					if(!checkWriteData(writeData)){
 						Toast.makeText(getApplicationContext(), "写入的数据有误，请重新输入", Toast.LENGTH_SHORT).show();
 						return;
 					}else{
 						int writeDataLen = writeData.length();
 						// Odd-length input is padded on the right. For example, "ABC" becomes
 						// "ABC0", which is 2 bytes, so dataLen is 2.
 						if(writeDataLen%2!=0)
 							writeData = writeData+"0";
 						dataBytes = Tools.HexString2Bytes(writeData);
 						// dataLen counts bytes: half the padded hex length.
 						int dataLen = writeData.length()/2;	
 						writeFlag = cmdManager != null && cmdManager.writeTo6C(password,membank,addr,dataLen,dataBytes);
 						if(writeFlag)
 							Toast.makeText(getApplicationContext(), "写数据成功", Toast.LENGTH_SHORT).show();
 						else
 							Toast.makeText(getApplicationContext(), "写数据失败", Toast.LENGTH_SHORT).show();
 					}
 				}
			}
		});		
		
		buttonLock.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "Lock membank");
				byte[] password = Tools.HexString2Bytes(editPassword.getText().toString());
				// Locks the USER bank (1) with the type chosen in spinner_lock_type; the password text
				// is not trimmed.
				if(cmdManager != null)
					cmdManager.lock6C(password,1,lockType);
			}
		});
		
		buttonKill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The kill password is neither trimmed nor format-checked before conversion.
				byte[] password = Tools.HexString2Bytes(editKillPassword.getText().toString());
				if(cmdManager != null)
					cmdManager.kill6C(password);	
			}
		});
		
		buttonClear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button sends getFirmware; it does not change editReadData.
				if(cmdManager != null)
					cmdManager.getFirmware();
			}
		});
		
		spinnerMemBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				membank = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		spinnerLockType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				lockType = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	/**
	 * Accepts one or more hex digits in either case; an empty string fails.
	 */
	private boolean checkWriteData(String data){
		String reg = "[a-f0-9A-F]+";
		return Pattern.matches(reg, data);
	}
	private boolean checkPassword(String password){
		String reg = "[a-f0-9A-F]{8}";
		return Pattern.matches(reg, password);
	}
	@Override
	protected void onDestroy() {
		// A null port means onCreate returned early, so the streams were never set and only the
		// superclass is called.
		if (mSerialPort == null) {
			super.onDestroy();
			return;
		}
		try {
			mInputStream.close();
			mOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "onDestory****** close");
		// Powers off after the streams are closed, then closes port 13, the same port opened in
		// onCreate.
		mSerialPort.uhfPowerOff();
		mSerialPort.close(13);
		super.onDestroy();
	}
}
