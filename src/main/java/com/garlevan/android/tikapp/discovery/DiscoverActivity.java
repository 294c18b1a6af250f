package com.garlevan.android.tikapp.discovery;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.a.ag;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garlevan.android.tikapp.AddressRecord;
import com.garlevan.android.tikapp.MainActivity;
import com.garlevan.android.tikapp.R;
import com.garlevan.android.tikapp.storage.NeighborFinder;
import com.garlevan.android.tikapp.util.AddressUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class DiscoverActivity extends ag {

	private NetworkScanner scanner;

	ArrayList records;

	private NeighborFinder database;

	static int timeoutMs=5678;

	private ImageButton toolsButton;

	private RecordsPagerAdapter pagerAdapter;

	private ViewPager viewPager;
	boolean running=true;

	private void exportRecords(ArrayList records, String filename) {
		try {
			// the 4-byte header that importRecords skips
			byte[] fileBytes={15, 16, -64, -66};
			for(Object oRecord : records) {
				AddressRecord record = (AddressRecord) oRecord;
				String host = record.getHost();
				if(AddressUtils.isIpv6Address(host)) {
					host = "[" + host + "]";
				}
				byte[] entryBytes = fileBytes;
				entryBytes = appendStringField(entryBytes,"host", host);
				entryBytes = appendField(entryBytes,"", new char[]{});
				entryBytes = appendStringField(entryBytes,"login", record.getLogin());
				entryBytes = appendStringField(entryBytes,"", record.getPassword());
				entryBytes = appendStringField(entryBytes,"note", record.getNote());
				entryBytes = appendStringField(entryBytes,"type", "addr");
				entryBytes = appendStringField(entryBytes,"group", "");
				entryBytes = appendField(entryBytes,"secure-mode", new char[]{});
				// Add end of item marker
				byte[] newFileBytes = new byte[entryBytes.length+2];
				System.arraycopy(entryBytes, 0, newFileBytes, 0, entryBytes.length);
				System.arraycopy(new byte[]{(byte)0x00,(byte)0x00}, 0, newFileBytes, entryBytes.length, 2);
				fileBytes = newFileBytes;
			}
			FileOutputStream fileOutputStream = new FileOutputStream(filename);
			fileOutputStream.write(fileBytes);
			fileOutputStream.close();
			Toast.makeText(this, getString(R.string.exported_to) + " " + filename, Toast.LENGTH_SHORT).show();
		} catch(IOException ex) {
			Toast.makeText(this, getString(R.string.failed_to_export)+": \n" + ex.toString(), Toast.LENGTH_SHORT).show();
			Log.e("DiscoverActivity", "Failed to save", ex);
		}
	}

    public void showSaveDialog(File directory, ArrayList records) {
		if(!directory.exists()) {
			directory.mkdir();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_as);
		LinearLayout ll = new LinearLayout(this);
		int pad = (int) (MainActivity.density * 8.0F);
		ll.setPadding(pad, pad, pad, pad);
		final EditText input = new EditText(this);
		input.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		input.setText("addresses.wbx");
		ll.addView(input);
		builder.setView(ll);
		builder.setPositiveButton(android.R.string.ok, new SaveClickListener(this, input, directory, records));
		builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
		builder.show();
	}

	public void importRecords(byte[] fileBytes) {
		// Skip the 4-byte header: each read below moves the offset first
		int fileOffset = 3;
		int recordOffset = 0;
		String hostname="", username="", password="", group="", note="";
		int importedRecords = 0;
		int skippedRecords=0;
		String errorView = "";

		while (fileOffset + 2 < fileBytes.length) {
			StringBuilder typeBuilder = new StringBuilder();

			// Get length of data
			int recordLen = (fileBytes[++fileOffset] & 0xFF);
			recordLen = recordLen | (fileBytes[++fileOffset] & 0xFF) << 8;
			if (recordLen == 0) {
				// Final piece of data
				hostname=hostname.replaceFirst("","");
				hostname=hostname.replaceFirst("","");
				Log.i("Import record",""+"["+group+"] "+username+"@"+hostname);
				// See if entry doesn't exist
				boolean found=false;
				for(Object oRecord : records) {
					AddressRecord record = (AddressRecord) oRecord;
					if(record.getHost().equalsIgnoreCase(hostname) && record.getLogin().equalsIgnoreCase(username)) {
						found=true;
						break;
					}
				}
				if(!found) {
					AddressRecord r = database.addRecord(hostname, username, password, note);
					records.add(r);
					pagerAdapter.refresh();
					importedRecords++;
				} else {
					skippedRecords++;
				}
				if (fileOffset >= fileBytes.length - 1) {
					break;
				}
			} else {
				// Get the field name
				if (fileOffset + 1 >= fileBytes.length) {
					errorView += "Error: bad record\n";
					break;
				}
				int fieldLen = fileBytes[++fileOffset] & 0xFF;
				if (fieldLen > recordLen) {
					errorView += "Error: bad record\n";
					break;
				}
				StringBuilder fieldNameBuilder = new StringBuilder();
				if (fileOffset + fieldLen < fileBytes.length) {
					for (int i = 0; i < fieldLen; i++) {
						fieldNameBuilder.append((char)fileBytes[++fileOffset]);
					}
				} else {
					errorView += "Error: bad record\n";
					break;
				}
				String fieldName = fieldNameBuilder.toString();
				// Get the data
				StringBuilder fieldValueBuilder = new StringBuilder();
				if (fileOffset + recordLen - fieldLen - 1 < fileBytes.length) {
					for (int i = 0; i < recordLen - fieldLen - 1; i++) {
						fieldValueBuilder.append((char)(fileBytes[++fileOffset] & 0xFF));
					}
				} else {
					errorView += "Error: bad record\n";
					break;
				}
				// the value's bytes, one char each, are UTF-8
				String fieldValue = new String(fieldValueBuilder.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				if(fieldName.equals("host")) {
					hostname = fieldValue;
				} else if(fieldName.equals("login")) {
					username = fieldValue;
				} else if(fieldName.equals("")) {
					password = fieldValue;
				} else if(fieldName.equals("group")) {
					group = fieldValue;
				} else if(fieldName.equals("note")) {
					note = fieldValue;
				}
				recordOffset=recordLen+16+recordOffset;
			}
			if (fileOffset >= fileBytes.length - 1) {
				break;
			}
		}
		String skippedText = skippedRecords > 0 ? " (" + Integer.toString(skippedRecords) + " skipped)" : "";
		Toast.makeText(this, errorView + "Imported " + Integer.toString(importedRecords) + " new records" + skippedText, Toast.LENGTH_SHORT).show();
	}

	// helper to create byte array with append
	public byte[] appendStringField(byte[] existing, String fieldName, String fieldValue) {
		// UTF-8, one char per byte, as appendField writes each char as one byte
		char[] fieldValueArray = new String(fieldValue.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1).toCharArray();
		return appendField(existing, fieldName, fieldValueArray);
	}

	// helper to create byte array with append
	public byte[] appendField(byte[] existing, String fieldName, char[] fieldValueArray) {
		byte[] fieldBytes = new byte[3 + fieldName.length()+fieldValueArray.length];
		byte[] fieldLenBytes = AddressUtils.intToBytes(1 + fieldName.length() + fieldValueArray.length, 2);
		fieldBytes[0]=fieldLenBytes[0];
		fieldBytes[1]=fieldLenBytes[1];
		int i=3;
		// Add length of field name
		fieldBytes[2]=(byte) fieldName.length();
		// Add field name
		for(char c : fieldName.toCharArray()) {
			fieldBytes[i] = (byte) c;
			i++;
		}
		// add field data
		for(char c : fieldValueArray) {
			fieldBytes[i] = (byte) c;
			i++;
		}
		byte[] finalBytes = new byte[fieldBytes.length+existing.length];
		System.arraycopy(existing, 0, finalBytes, 0, existing.length);
		System.arraycopy(fieldBytes, 0, finalBytes, existing.length, fieldBytes.length);
		return finalBytes;
	}

	public void stopScanning() {
		scanner.stop();
	}

	public void refreshPages() {
		pagerAdapter.refresh();
	}

	public ArrayList getScanResults() {
		return scanner.scanResults;
	}

	public ArrayList getRecords() {
		return records;
	}

	public NeighborFinder getDatabase() {
		return database;
	}

	@Override
	public void onBackPressed() {
		scanner.stop();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover);

		g().b();

		database = new NeighborFinder(this);
		database.open();
		records = database.loadRecords();

		toolsButton = (ImageButton) findViewById(R.id.tools);
		toolsButton.setOnClickListener(new ToolsClickListener(this));

		pagerAdapter = new RecordsPagerAdapter(f(), this);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		scanner = new NetworkScanner(this);
		scanner.start();

		tabLayout.setupWithViewPager(viewPager);

		pagerAdapter.refresh();
		scanner.scanResults.clear();
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1: {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this,"No permission to read external storage.",Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
	}

	@Override
	public void onStop() {
		database.close();
		scanner.stop();
		super.onStop();
	}


}
