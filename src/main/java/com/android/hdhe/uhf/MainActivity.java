/*
 * Runs continuous tag inventory and lists each distinct EPC with the number of times it was read.
 * onCreate opens the serial port, powers the module on, creates cmdManager and starts one
 * InventoryThread. A successful setBaudrate through the connect button makes the start button
 * clickable. The start button or the HOME key toggles startFlag, which the background thread polls
 * for as long as runFlag is true. Each EPC found is passed to addToList, which updates listEPC and
 * rebuilds the list adapter on the UI thread.
 */
package com.android.hdhe.uhf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.hdhe.uhf.entity.EPC;
import com.android.hdhe.uhf.reader.SendCommendManager;
import com.android.hdhe.uhf.reader.SerialPort;
import com.android.hdhe.uhf.reader.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {

    private Button buttonClear,buttonConnect,buttonStart;
    private ListView listViewData;
    private SerialPort mSerialPort;
    private final int port = 13;
    private final int baud = 115200;
    
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private SendCommendManager cmdManager;
    
    private List<Map<String, Object>> listMap;
    private List<EPC> listEPC;
    
    /**
     * Both flags are volatile because the UI thread writes them and InventoryThread reads them.
     */
    private volatile boolean runFlag = true;
    private volatile boolean startFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(Integer.MIN_VALUE);
        setContentView(R.layout.activity_main);
        Log.e(TAG, "On create....");
        initView();
        try {
            mSerialPort = new SerialPort(port,baud,0);
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Returning here means no inventory thread is started and cmdManager stays null, so the
        // connect button only shows its failure toast.
        if (mSerialPort == null) {
            Log.e(TAG, "serialport init fail");
            return;
        }

        mSerialPort.uhfPowerOn();
        mInputStream = mSerialPort.getInputStream();
        mOutputStream = mSerialPort.getOutputStream();

        try { Thread.sleep(50); } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        cmdManager = new SendCommendManager(mInputStream, mOutputStream);

        // Started only after cmdManager exists, so inventoryRealTime is never called on null.
        new InventoryThread().start();
    }

    private void initView(){
        buttonClear = findViewById(R.id.button_clear);
        buttonConnect = findViewById(R.id.button_connect);
        buttonStart = findViewById(R.id.button_start);
        
        listViewData = findViewById(R.id.listView_data);
        listEPC = new ArrayList<>();
        
        buttonConnect.setOnClickListener(new MyOnClickable());
        buttonClear.setOnClickListener(new MyOnClickable());
        buttonStart.setOnClickListener(new MyOnClickable());
    }
    
    private final String TAG = "MainActivity";
    
    private class InventoryThread extends Thread{
        List<byte[]> epcBytes = null;
        String epcStr = null;
        
        @Override
        public void run() {
            super.run();
						// While startFlag is false, the loop spins without waiting until onDestroy
						// clears runFlag.
						while(runFlag){
							if(startFlag){
								epcBytes = cmdManager.inventoryRealTime();
								if(epcBytes != null && !epcBytes.isEmpty()){
									// Plays the sound once per non-empty batch, not once per tag.
									Tools.playMedia(MainActivity.this);
									for(byte[] epc:epcBytes){
										epcStr = Tools.Bytes2HexString(epc, epc.length);
										// addToList posts to the UI thread, so listEPC is only
										// changed there, as clearData also does.
										addToList(listEPC,epcStr);
									}
								}
								epcBytes = null;
								epcStr = null;
							}
						}
        }
    }

	/**
	 * Monitor the key of mobile phone(Such as pressing the scan key can scan the tag)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The HOME key toggles scanning exactly as the start button does, including its label.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			if (!startFlag) {
				buttonStart.setText("停止扫描");
				startFlag = true;
			} else {
				buttonStart.setText("开始扫描");
				startFlag = false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyOnClickable implements OnClickListener{

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.button_connect:
				// On failure only a toast is shown, and both buttons keep their state.
				if(cmdManager != null && cmdManager.setBaudrate()){
					setButtonClickable(buttonStart, true);
					setButtonClickable(buttonConnect, false);
					buttonConnect.setText("已连接");
				}
				else
					Toast.makeText(getApplicationContext(), "未能连接模块，请重试", Toast.LENGTH_SHORT).show();
				break;
			case R.id.button_start:
				if(!startFlag){
					buttonStart.setText("停止扫描");
					startFlag = true;
					
				}else{
					buttonStart.setText("开始扫描");
					startFlag = false;
				}
				break;
			case R.id.button_clear:
				clearData();
				break;
			default:
				break;
			}
		}
	}

	 private void clearData() {
	        // Removing the list from itself empties it. The view stays blank until the next
	        // addToList builds a new adapter.
	        listEPC.removeAll(listEPC);
	        listViewData.setAdapter(null);
	    }

    /**
     * check if the tag is exist
     * @param list
     * @param epc
     */
    private void addToList(final List<EPC> list, final String epc) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Linear search by EPC text. For example, with [A×2, B×1], reading B makes it B×2,
                // while reading C reaches the last index unmatched and appends C×1.
                if(!list.isEmpty()){
                    for(int i=0;i<list.size();i++){
                        EPC mEPC = list.get(i);
                        if(epc.equals(mEPC.getEpc())){
                            mEPC.setCount(mEPC.getCount()+1);
                            list.set(i, mEPC);
                            break;
                        }else if(i==(list.size()-1)){
                            EPC newEPC = new EPC();
                            newEPC.setEpc(epc);
                            newEPC.setCount(1);
                            list.add(newEPC);
                            break;
                        }
                    }
                }else{
                    EPC epcTag = new EPC();
                    epcTag.setEpc(epc);
                    epcTag.setCount(1);
                    list.add(epcTag);
                }
                // The whole map list and adapter are rebuilt on every call; ID is the 1-based
                // position in the list.
                listMap = new ArrayList<Map<String, Object>>();
                int idcount=1;
                for(EPC epcdata:list){
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("ID", idcount);
                    map.put("EPC", epcdata.getEpc());
                    map.put("COUNT", epcdata.getCount());
                    idcount++;
                    listMap.add(map);
                }
                
                listViewData.setAdapter(new SimpleAdapter(MainActivity.this, listMap, R.layout.listview_item,
                        new String[]{"ID","EPC","COUNT"}, 
                        new int[]{R.id.textView_id,R.id.textView_epc,R.id.textView_count}));
            }
        });
    }

    /**
     * Set the button whether clickable
     * @param button
     * @param flag
     */
    private void setButtonClickable(Button button,boolean flag){
        // Changes only clickability and text colour, not the enabled state.
        button.setClickable(flag);
        if(flag)
            button.setTextColor(Color.BLACK);
        else
            button.setTextColor(Color.GRAY);
    }

    @Override
    protected void onDestroy() {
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

				// The inventory thread stops at its next check of runFlag.
				runFlag = false;
				Log.e(TAG, "onDestory****** close");
				mSerialPort.uhfPowerOff();
				mSerialPort.close(port);
				super.onDestroy();
    }
}
