/*
 * Shows an incoming request (client name, address, details, distance) taken from the starting
 * intent and lets the driver accept it with an arrival estimate of 2 to 10 minutes or refuse it. A
 * one-second timer counts down from the intent's Contor and accepts with 4 minutes when it reaches
 * zero. While resumed, a "check_request4" broadcast makes it query the web service, and the reply
 * can close the screen as cancelled or as assigned to another device id. Every exit goes through
 * the Plecat flag, so only the first one finishes the activity and starts a next screen.
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ShowRequest extends Activity {
	private Timer countdownTimer;
	/**
	 * Seconds left, decremented on the UI thread by the timer task.
	 */
	private Integer TimeForWaiting;
	public MediaPlayer mySound=null;
	private String NumeClient;
	private String Detalii;
	private String Adresa = "";
	/**
	 * From the Pasata extra, true when absent, and passed on unchanged to ShowWaiting.
	 */
	private Boolean pasata;
	private String Id;
	private BroadcastReceiver receiver;
	/**
	 * Countdown start, copied into TimeForWaiting in onCreate.
	 */
	int contor;

	String myDeviceId;
	private String WEB_SERVICE_URL;

	/**
	 * Set by the first exit method that runs; the others then do nothing, so a timer tick and a
	 * button press cannot both open a next screen.
	 */
	private Boolean Plecat=false;
	private String Distanta;

	public ShowRequest() {
		// Created in the constructor and registered only between onResume and onPause; it ignores
		// broadcasts without a "mesaj" extra.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context1, Intent intent) {
				try {
					String s = intent.getStringExtra("mesaj");
					if (s != null) {
						if (s.equalsIgnoreCase("check_request4")) {
							CheckForRequest();
						}
					}
				} catch (Exception e) {
				}
			}
		};
	}
	/**
	 * Stores the refused status and closes; unlike the other exits, it starts no next screen.
	 */
	public void Refuza(String sOpt){
		if(!Plecat){
			Plecat = true;
			beforeClose();
			SavePreferences("status", "1110");
			finish();
		}
	}

	private final View.OnClickListener buttonRefuza = v -> {
		beforeClose();
		findViewById(R.id.buttonRefuza).setVisibility(View.INVISIBLE);
		RefuzaWebService();
	};

	public void RefuzaWebService(){
		List<Pair<String, String>> data = new ArrayList<>();
		data.add(new Pair<>("action", "skip_request"));
		data.add(new Pair<>("imei", myDeviceId));
		data.add(new Pair<>("id", Id));
		// Refuza runs without waiting for the reply, and MapWebService acts only on "CheckRequest"
		// results, so nothing handles this one.
		new MapWebService().execute(WEB_SERVICE_URL, "Refuza", data, this);
		Refuza("");
	}

	private void initButtons(){
		findViewById(R.id.minute2).setOnClickListener(buttonMinute2);
		findViewById(R.id.minute4).setOnClickListener(buttonMinute4);
		findViewById(R.id.minute6).setOnClickListener(buttonMinute6);
		findViewById(R.id.minute8).setOnClickListener(buttonMinute8);
		findViewById(R.id.minute10).setOnClickListener(buttonMinute10);
		findViewById(R.id.buttonRefuza).setOnClickListener(buttonRefuza);
	}
	/**
	 * Cladire is appended as ", bloc ..." and the address is cut to 65 characters plus "...", so
	 * an 80-character address shows as 68. A missing Detalii or Distanta leaves that field null.
	 */
	private void initCommandInfo(){
		if(getIntent().getStringExtra("NumeClient")!=null){
			NumeClient=getIntent().getStringExtra("NumeClient");
		}
		if(getIntent().getStringExtra("Id")!=null){
			Id=getIntent().getStringExtra("Id");
		}
		pasata=getIntent().getBooleanExtra("Pasata", true);
		((TextView)findViewById(R.id.numeClient)).setText(NumeClient);
		if(getIntent().getStringExtra("Adresa")!=null){
			Adresa=getIntent().getStringExtra("Adresa");
		}
		if(getIntent().getStringExtra("Cladire")!=null && getIntent().getStringExtra("Cladire").length()>0){
			Adresa+=", bloc "+getIntent().getStringExtra("Cladire");
		}
		if(getIntent().getStringExtra("Detalii")!=null && getIntent().getStringExtra("Detalii").length()>0){
			Detalii="Detalii: "+getIntent().getStringExtra("Detalii");
		}
		// Countdown length in seconds, 3 when the extra is absent.
		contor=getIntent().getIntExtra("Contor", 3);
		if (Adresa.length() > 65) {
			Adresa = Adresa.substring(0, 65) + "...";
		}
		((TextView)findViewById(R.id.adresa)).setText(Adresa);
		((TextView)findViewById(R.id.detalii)).setText(Detalii);
		if(getIntent().getStringExtra("Distanta")!=null){
			Distanta=getIntent().getStringExtra("Distanta");
		}
		((TextView)findViewById(R.id.Static_Text1)).setText("KM: "+Distanta);
	}

	/**
	 * Each minute button stops the timer and sound, then accepts with its number of minutes.
	 */
	private final View.OnClickListener buttonMinute2 = v -> {
		beforeClose();
		GetCommand("2");
	};

	private final View.OnClickListener buttonMinute4 = v -> {
		beforeClose();
		GetCommand("4");
	};

	private final View.OnClickListener buttonMinute6 = v -> {
		beforeClose();
		GetCommand("6");
	};
	private final View.OnClickListener buttonMinute8 = v -> {
		beforeClose();
		GetCommand("8");
	};
	private final View.OnClickListener buttonMinute10 = v -> {
		beforeClose();
		GetCommand("10");
	};
	/**
	 * Runs before every exit and again in onDestroy; exceptions, for example from a timer not yet
	 * created, are swallowed, so repeated calls do nothing more.
	 */
	private void beforeClose(){
		try {
			countdownTimer.cancel();
		}
		catch (Exception e){
		}
		try{
			if(mySound!=null){//ar trebui sa se inchida oricum dupa ce termina de cantee
				mySound.setLooping(false);
				mySound.stop();
				mySound.release();
				mySound=null;
			}
		} 
		catch (Exception e){
		}
	}
	/**
	 * Replaces any running timer with one that fires at once and then every second.
	 */
	private void initRequests(){
		try{
			countdownTimer.cancel();
		}
		catch (Exception e){
		}

		TimerTask timerTask = new TimerTask() {
			public void run() {
				//Run on ui thread
				runOnUiThread(new Runnable() { 
					private final TextView val_Cronometru = findViewById(R.id.textView3);
					public void run() { 
						// With Contor 3 the display reads 3, 2, 1, and on the fourth tick, about 3
						// seconds in, the value 0 triggers acceptance with 4 minutes. beforeClose
						// cancels the timer at that point, so the ticks stop.
						if(TimeForWaiting<=0){
							beforeClose();
							GetCommand("4");
						}
						val_Cronometru.setText(TimeForWaiting.toString());
						TimeForWaiting--;
					}
				});
			}};

		countdownTimer = new Timer();
		countdownTimer.schedule(timerTask, 0, 1000);
	}
	private class MapWebService extends MyWebService {
		/**
		 * result[0] is compared with the tag given to execute and result[1] with "error"; only
		 * CheckRequest replies are acted on, and on the UI thread.
		 */
		protected void MyPostExecute(final String[] result){
			ShowRequest.this.runOnUiThread(() -> {
				if(!result[1].equalsIgnoreCase("error")){
					if("CheckRequest".equals(result[0])){
						GetRequestInfo(result[1]);
					}
				}
			});
		}
	}
	/**
	 * Queries the server for this request id and device; the reply reaches GetRequestInfo through
	 * MapWebService.
	 */
	public void CheckForRequest(){
		try{
			List<Pair<String, String>> data = new ArrayList<>();
			data.add(new Pair<>("action", "check_request4"));
			data.add(new Pair<>("imei", myDeviceId));
			data.add(new Pair<>("id", Id));
			new MapWebService().execute(WEB_SERVICE_URL, "CheckRequest", data, this);
		}
		catch (Exception e){
		}
	}
	/**
	 * Opens RequestCanceled with the indicativ and car_estimated_time from the server reply.
	 */
	public void ComandaPreluataDeAltIndicativ(String sOpt,String sOpt2){
		if(!Plecat){
			Plecat = true;
			beforeClose();
			finish();
			Intent intent=new Intent(this, RequestCanceled.class);
			intent.putExtra("indicativ", sOpt);
			intent.putExtra("timp", sOpt2);
			startActivity(intent);
		}
	}
	public void GetCommand(String sOpt){
		if(!Plecat){
			Plecat = true;
			beforeClose();
			finish();
			Intent intent=new Intent(this, ShowWaiting.class);
			intent.putExtra("Id",Id);
			intent.putExtra("Pasata", pasata);
			intent.putExtra("minutes", sOpt);
			startActivity(intent);
		}
	}
	/**
	 * Opens the same screen as ComandaPreluataDeAltIndicativ, with "0" as the time, when the
	 * server reports "anulata".
	 */
	private void AnuleazaComanda(String sOpt){
		if(!Plecat){
			Plecat = true;
			beforeClose();
			finish();
			Intent intent=new Intent(this, RequestCanceled.class);
			intent.putExtra("indicativ", sOpt);
			intent.putExtra("timp", "0");
			startActivity(intent);
		}
	}
	/**
	 * "anulata" (case ignored) closes the screen as cancelled and "null" changes nothing.
	 * Otherwise, a JSON object whose driver_uuid differs from this device id leads to
	 * RequestCanceled; parse errors and missing keys are ignored.
	 */
	public void GetRequestInfo(String sOpt){
		if(sOpt.equalsIgnoreCase("anulata")){
			AnuleazaComanda("0");
		}else{
			if(!sOpt.equalsIgnoreCase("null")){
				try{
					JSONObject jObject = new JSONObject(sOpt);
					if(!jObject.getString("driver_uuid").equalsIgnoreCase(myDeviceId)){
						ComandaPreluataDeAltIndicativ(jObject.getString("indicativ"), 
								jObject.getString("car_estimated_time"));
					}
				}
				catch (Exception e){
				} 
			}
		}
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Device id from preferences, "0" when unset; it is sent with each request.
		myDeviceId=this.getSharedPreferences("USER", Context.MODE_PRIVATE).getString("VirtualImei","0");
		mySound=null;
		SavePreferences("status", "1111");
		setContentView(R.layout.show_request);
		try{
			((NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE)).cancelAll(); 
		}
		catch (Exception e){
		}
		// currentlinknumber "1" or absent selects WEB_URL1 and any other value WEB_URL2; onResume
		// repeats the choice, so a change made while paused is picked up.
		if(this.getSharedPreferences("USER", Context.MODE_PRIVATE).getString("currentlinknumber","1").equalsIgnoreCase("1"))
		{
			WEB_SERVICE_URL=getString(R.string.WEB_URL1);
		}
		else{
			WEB_SERVICE_URL=getString(R.string.WEB_URL2);
		}
		initButtons();
		initCommandInfo();
		// Must follow initCommandInfo, which sets contor, and precede initRequests, whose first
		// tick reads TimeForWaiting.
		TimeForWaiting=contor;
		initRequests();
	}

	private void SavePreferences(String keyName, String value) {
		SharedPreferences sharedPreferences = getSharedPreferences("USER",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();  
		editor.putString(keyName, value);
		editor.apply();
	}
 
	/**
	 * Stops the checks while in the background; the catch covers a receiver that was never
	 * registered.
	 */
	public void onPause(){
		try {
			unregisterReceiver(receiver);
		}
		catch (Exception e){
		}
		super.onPause(); 
	}
	/**
	 * Stops the timer and sound even when the activity is destroyed without a button press or
	 * timeout.
	 */
	@Override
	protected void onDestroy() {
		beforeClose();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();    
		if(this.getSharedPreferences("USER", Context.MODE_PRIVATE).getString("currentlinknumber","1").equalsIgnoreCase("1"))
		{
			WEB_SERVICE_URL=getString(R.string.WEB_URL1);
		}
		else{
			WEB_SERVICE_URL=getString(R.string.WEB_URL2);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.devpw.SHOWREQUEST");
		registerReceiver(receiver, filter);
	}
	/**
	 * Left empty, so Back cannot leave the screen without accepting, refusing or reaching the
	 * timeout.
	 */
	@Override
	public void onBackPressed() {
	}
}
