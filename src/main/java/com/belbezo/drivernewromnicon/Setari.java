/*
 * Settings screen that lets the user pick one of six alarm sounds spread over three radio groups,
 * toggle keep-screen-on, larger text and night mode, and set screen brightness, all kept as
 * strings in the private "USER" shared preferences. onCreate and onResume read those preferences
 * back into the widgets and the window, and setMusic restores the alarm choice. The three group
 * listeners keep at most one alarm checked across the groups and preview its sound through the
 * shared static player. The save button writes every value, applies it to the window and closes
 * the activity.
 */
package com.belbezo.drivernewromnicon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class Setari extends Activity {

	RadioGroup radioGroup1;
	RadioGroup radioGroup2;
	RadioGroup radioGroup3;
	/**
	 * Static, so it outlives any one instance; MakeSound and onPause stop and release it and reset
	 * it to null, so a new preview cuts off the previous one.
	 */
	static MediaPlayer varMakeSound=null;
	CheckBox c_lumina;
	CheckBox c_rezolutie;
	CheckBox nightmode;
	SeekBar i_lumina;
	/**
	 * Alarm choice as "1" to "6"; set by the radio listeners and setMusic, but written under
	 * "alarma" only when the save button is pressed.
	 */
	String alarm="1";
	/**
	 * Static, so its value outlives this activity instance; true selects the larger text sizes in
	 * SetSetariFont.
	 */
	static boolean b_rezolutie;
	/**
	 * Last created instance; onCreate finishes the previous one before replacing it, so only one
	 * settings screen stays open.
	 */
	protected static Setari myinstance;

	/**
	 * Writes each setting as "1"/"0" or a number, applies keep-screen-on and brightness to this
	 * window at once, refreshes the text sizes and then finishes.
	 */
	private final View.OnClickListener buttonSave = v -> {
		SavePreferences("alarma", alarm);
		if(c_lumina.isChecked())
		{
			SavePreferences("c_lumina", "1");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		}
		else { 
			SavePreferences("c_lumina", "0");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		}
		if(c_rezolutie.isChecked())
		{
			SavePreferences("c_rezolutie", "1");
			b_rezolutie=true;
		}
		else {
			SavePreferences("c_rezolutie", "0");
			b_rezolutie=false;
		} 
		// Runs after b_rezolutie is updated so it reads the new value.
		SetSetariFont();
		if(nightmode.isChecked())
		{ 
			SavePreferences("nightmode", "1");  
		}
		else{  
			SavePreferences("nightmode", "0");  
		}
		int i_nivelLumina=i_lumina.getProgress();
		// Clamps to 0..100 before scaling to the window's 0.0 to 1.0 brightness; for example,
		// progress 40 gives 0.4f.
		if(i_nivelLumina<0)i_nivelLumina=0;if(i_nivelLumina>100)i_nivelLumina=100; 
		WindowManager.LayoutParams lp = getWindow().getAttributes(); 
		lp.screenBrightness = i_nivelLumina * 0.01f;  
		getWindow().setAttributes(lp); 
		SavePreferences("i_lumina", Integer.toString(i_nivelLumina));
		finish();
	};

	/**
	 * Handles picks in the first group (alarms 1 and 2). The other groups are cleared with their
	 * listeners detached, so the clearing does not run them, and then the listeners are
	 * reattached. The checkedId -1 guard skips the callback a group gets when it is itself
	 * cleared.
	 */
	private RadioGroup.OnCheckedChangeListener listener1 = (group, checkedId) -> {
		if(checkedId != -1 && group == radioGroup1){
			radioGroup3.setOnCheckedChangeListener(null);
			radioGroup3.clearCheck();
			radioGroup3.setOnCheckedChangeListener(this.listener3);
			radioGroup2.setOnCheckedChangeListener(null);
			radioGroup2.clearCheck();
			radioGroup2.setOnCheckedChangeListener(this.listener2);
			switch(checkedId){
			case R.id.alarm1:
				alarm="1";
				MakeSound(1);
				break;
			case R.id.alarm2:
				alarm="2";
				MakeSound(2);
				break;
			}
		}

	};
	/**
	 * Same scheme for the second group, alarms 3 and 4.
	 */
	private RadioGroup.OnCheckedChangeListener listener2= (group, checkedId) -> {
        if(checkedId != -1 && group == radioGroup2){
            radioGroup1.setOnCheckedChangeListener(null);
            radioGroup1.clearCheck();
            radioGroup1.setOnCheckedChangeListener(listener1);
            radioGroup3.setOnCheckedChangeListener(null);
            radioGroup3.clearCheck();
            radioGroup3.setOnCheckedChangeListener(this.listener3);
            switch(checkedId){
                case R.id.alarm3:
                    alarm="3";
                    MakeSound(3);
                    break;
				case R.id.alarm4:
					alarm="4";
					MakeSound(4);
					break;
            }
        }
    };
	/**
	 * Same scheme for the third group, alarms 5 and 6.
	 */
	private RadioGroup.OnCheckedChangeListener listener3 = (group, checkedId) -> {
        if(checkedId != -1 && group == radioGroup3){
            radioGroup1.setOnCheckedChangeListener(null);
            radioGroup1.clearCheck();
            radioGroup1.setOnCheckedChangeListener(listener1);
            radioGroup2.setOnCheckedChangeListener(null);
            radioGroup2.clearCheck();
            radioGroup2.setOnCheckedChangeListener(listener2);
            switch(checkedId){
                case R.id.alarm5:
                    alarm="5";
                    MakeSound(5);
                    break;
				case R.id.alarm6:
					alarm="6";
					MakeSound(6);
					break;
            }
        }
    };
    /**
     * Returns null for a key never saved; the callers treat null as first run and fall back to
     * defaults.
     */
    private String LoadPreferences(String keyName){
        SharedPreferences settings = getSharedPreferences("USER", Context.MODE_PRIVATE);
        return settings.getString(keyName, null);
    }
    private void SavePreferences(String keyName, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("USER",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(keyName, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

	/**
	 * Plays alarm 1 to 5 from the app's raw resources, and for any other number the device's
	 * default ringtone. Any current preview is stopped and released first. Errors are swallowed:
	 * if create returns null, the following NullPointerException is caught and nothing plays.
	 */
	public void MakeSound(int alarma){ 
		try{ 	
			if(varMakeSound!=null){//ar trebui sa se inchida oricum dupa ce termina de cantee 
				varMakeSound.setLooping(false);  
				varMakeSound.stop();      
				varMakeSound.release();  
				varMakeSound=null;  
			} 
		}catch (Exception e){
		}
		if(alarma==1)
		{  
			varMakeSound = MediaPlayer.create(this, R.raw.alarm1);  
		}
		else
		{
            if(alarma==2)
			{
				varMakeSound = MediaPlayer.create(this, R.raw.alarm2);
			}
			else
			{
                if(alarma==3)
				{
					varMakeSound = MediaPlayer.create(this, R.raw.alarm3);
				}
				else{
                    if(alarma==4)
					{
						varMakeSound = MediaPlayer.create(this, R.raw.alarm4);
					}
					else
					{
						if(alarma==5)
						{
							varMakeSound = MediaPlayer.create(this, R.raw.alarm5);
						}
						else{
							Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
							varMakeSound = MediaPlayer.create(getApplicationContext(), soundUri);
						}
					}
				}
			}
		}
		try{
			varMakeSound.setLooping(false); 
			// Frees the player's resources when the clip ends.
			varMakeSound.setOnCompletionListener(mp -> mp.release());  
			varMakeSound.setVolume(1, 1); 
			varMakeSound.start(); 
		} 
		catch (Exception e){ 
		}
	}

	/**
	 * Picks the larger sizes (20 for the heading, 16 for the rest) or the smaller ones (16 and 12)
	 * from b_rezolutie. It looks the views up on each call, so setContentView must already have
	 * run.
	 */
	void SetSetariFont(){
		if(b_rezolutie){
			((TextView)findViewById(R.id.Static_Text1)).setTextSize(20f);
			((RadioButton)findViewById(R.id.alarm1)).setTextSize(16f);
			((RadioButton)findViewById(R.id.alarm2)).setTextSize(16f);
			((RadioButton)findViewById(R.id.alarm3)).setTextSize(16f);
			((RadioButton)findViewById(R.id.alarm4)).setTextSize(16f);
			((RadioButton)findViewById(R.id.alarm5)).setTextSize(16f);
			((RadioButton)findViewById(R.id.alarm6)).setTextSize(16f);
			((CheckBox)findViewById(R.id.c_lumina)).setTextSize(16f);
			((CheckBox)findViewById(R.id.c_rezolutie)).setTextSize(16f);
			((CheckBox)findViewById(R.id.nightmode)).setTextSize(16f);  
		}else{
			((TextView)findViewById(R.id.Static_Text1)).setTextSize(16f);
			((RadioButton)findViewById(R.id.alarm1)).setTextSize(12f);
			((RadioButton)findViewById(R.id.alarm2)).setTextSize(12f);
			((RadioButton)findViewById(R.id.alarm3)).setTextSize(12f);
			((RadioButton)findViewById(R.id.alarm4)).setTextSize(12f);
			((RadioButton)findViewById(R.id.alarm5)).setTextSize(12f);
			((RadioButton)findViewById(R.id.alarm6)).setTextSize(12f);
			((CheckBox)findViewById(R.id.c_lumina)).setTextSize(12f);
			((CheckBox)findViewById(R.id.c_rezolutie)).setTextSize(12f);
			((CheckBox)findViewById(R.id.nightmode)).setTextSize(12f); 
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Finishes the previously opened settings screen; on the first open myinstance is null and
		// the exception is caught.
		try{myinstance.finish();}catch (Exception e){}
		myinstance=this;
		setContentView(R.layout.activity_setari); 

		radioGroup1 = findViewById(R.id.radioAlarms1);
		radioGroup2 = findViewById(R.id.radioAlarms2);
		radioGroup3 = findViewById(R.id.radioAlarms3);
		// Listeners are detached while clearing so the setup plays no sound, and they are attached
		// again below.
		radioGroup1.setOnCheckedChangeListener(null);  
		radioGroup2.setOnCheckedChangeListener(null); 
		radioGroup3.setOnCheckedChangeListener(null);  
		radioGroup1.clearCheck();
		radioGroup2.clearCheck();
		radioGroup3.clearCheck();
		radioGroup1.setOnCheckedChangeListener(listener1); 
		radioGroup2.setOnCheckedChangeListener(listener2);
		radioGroup3.setOnCheckedChangeListener(listener3);
		c_lumina=findViewById(R.id.c_lumina);
		c_rezolutie=findViewById(R.id.c_rezolutie); 
		nightmode=findViewById(R.id.nightmode);
		i_lumina=findViewById(R.id.i_lumina);
		// Brightness follows the slider when the thumb is released, but it is saved only by the
		// save button.
		i_lumina.setOnSeekBarChangeListener(seekbarlistener);
		if(LoadPreferences("i_lumina")==null){ 
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = 0.75f;//luminozitate implicita 75
			getWindow().setAttributes(lp); 
			i_lumina.setProgress(75);
		}else{
			// The value is clamped for the window, but the slider receives the raw parsed value.
			int i_nivelLumina=Integer.parseInt(LoadPreferences("i_lumina"));
			if(i_nivelLumina<0)i_nivelLumina=0;if(i_nivelLumina>100)i_nivelLumina=100; 
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness =  i_nivelLumina * 0.01f;  
			getWindow().setAttributes(lp);  
			i_lumina.setProgress(Integer.parseInt(LoadPreferences("i_lumina")));
		}
		// A missing c_rezolutie means larger text; once saved, only "1" (case ignored) counts as
		// on.
		if(LoadPreferences("c_rezolutie")==null){ 
			b_rezolutie=true;
			c_rezolutie.setChecked(true);   
		}else{  
			if(LoadPreferences("c_rezolutie").equalsIgnoreCase("1")){
				b_rezolutie=true;
				c_rezolutie.setChecked(true);   
			}else{
				b_rezolutie=false;
				c_rezolutie.setChecked(false);   
			}
		} 
		SetSetariFont();
		// Keep-screen-on likewise defaults to on when it has never been saved.
		if(LoadPreferences("c_lumina")==null){  
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
			c_lumina.setChecked(true);  
		}
		else{ 
			if(LoadPreferences("c_lumina").equalsIgnoreCase("1"))
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
				c_lumina.setChecked(true);  
			} 
			else{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
				c_lumina.setChecked(false);  
			}
		} 
		// Night mode defaults to off; this class only stores the flag and applies nothing from it.
		if(LoadPreferences("nightmode")==null){    
			nightmode.setChecked(false);  
		}
		else{   
			if(LoadPreferences("nightmode").equalsIgnoreCase("1"))
			{
				nightmode.setChecked(true);  
			} 
			else{ 
				nightmode.setChecked(false);  
			}
		}  
		// The listeners are attached here, so checking the saved alarm runs its group listener,
		// which plays that alarm's preview.
		setMusic(); 
		findViewById(R.id.button1).setOnClickListener(buttonSave); 
	}
	/**
	 * Only releasing the thumb applies brightness; dragging changes nothing until then.
	 */
	private SeekBar.OnSeekBarChangeListener seekbarlistener =  new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int i_nivelLumina=i_lumina.getProgress();
			if(i_nivelLumina<0)i_nivelLumina=0;if(i_nivelLumina>100)i_nivelLumina=100; 
			WindowManager.LayoutParams lp = getWindow().getAttributes(); 
			lp.screenBrightness =  i_nivelLumina * 0.01f;  
			getWindow().setAttributes(lp);  
		}			
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) { 
		}
	};
	/**
	 * Restores the saved alarm by checking its button in its group; null or any unknown value
	 * falls back to alarm 6. It sets alarm directly because onResume calls it with the listeners
	 * detached.
	 */
	protected void setMusic(){
		if(LoadPreferences("alarma")==null){
			radioGroup3.check(R.id.alarm6);
			alarm="6";
		}else{
			if(LoadPreferences("alarma").equalsIgnoreCase("1"))
			{
				alarm="1";
				radioGroup1.check(R.id.alarm1);
			}else if(LoadPreferences("alarma").equalsIgnoreCase("2"))
			{
				alarm="2";
				radioGroup1.check(R.id.alarm2);
			}else if(LoadPreferences("alarma").equalsIgnoreCase("3"))
			{
				alarm="3";
				radioGroup2.check(R.id.alarm3);
			}else if(LoadPreferences("alarma").equalsIgnoreCase("4"))
			{
				alarm="4";
				radioGroup2.check(R.id.alarm4);
			}else if(LoadPreferences("alarma").equalsIgnoreCase("5"))
            {
                alarm="5";
                radioGroup3.check(R.id.alarm5);
            }else{
    			alarm="6";
    			radioGroup3.check(R.id.alarm6);
			}
		}
	}
	/**
	 * Stops any preview and detaches the group listeners, so the groups do not react until
	 * onResume reattaches them.
	 */
	protected void onPause(){
		super.onPause(); 
		try{
			if(varMakeSound!=null){//ar trebui sa se inchida oricum dupa ce termina de cantee 
				varMakeSound.setLooping(false);  
				varMakeSound.stop();      
				varMakeSound.release();  
				varMakeSound=null;  
			}
		}catch (Exception e){
		} 
		radioGroup1.setOnCheckedChangeListener(null);  
		radioGroup2.setOnCheckedChangeListener(null); 
		radioGroup3.setOnCheckedChangeListener(null);  
	}
	/**
	 * Re-selects the saved alarm without sound by clearing the groups and calling setMusic with
	 * the listeners detached, then reattaching them; any pick not yet saved is dropped here.
	 */
	protected void onResume(){
		super.onResume();    
		radioGroup1.setOnCheckedChangeListener(null);  
		radioGroup2.setOnCheckedChangeListener(null); 
		radioGroup3.setOnCheckedChangeListener(null);  
		radioGroup1.clearCheck();
		radioGroup2.clearCheck();
		radioGroup3.clearCheck();
		setMusic(); 
		radioGroup1.setOnCheckedChangeListener(listener1); 
		radioGroup2.setOnCheckedChangeListener(listener2);
		radioGroup3.setOnCheckedChangeListener(listener3);
	}

}
