/*
 * Serves as the home screen. onCreate inflates the main layout and wires the buttons: each wizard
 * button launches its wizard activity through startAct, and each help button opens a numbered
 * dialog through showDialog. It then copies assets into storage folders, makes sure the output
 * folder exists and logs a license check. The options menu is built in createOptionMenu on the
 * Menu captured in onCreateOptionsMenu, and onResume rebuilds it once that Menu is held. The item
 * ids added there are the values onMenuItemSelected switches on, so the two places must change
 * together.
 */
package com.pelmetia.vk2.videomerge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.netcompss.ffmpeg4android.GeneralUtils;
import com.pelmetia.vk2.videomerge.utils.FileUtils;


public class MainAct extends Base {
					
	/**
	 * Holds the Menu handed over by onCreateOptionsMenu; it stays null until the system first
	 * builds the options menu, which is why onResume checks it before rebuilding.
	 */
	private Menu _menu = null;
	/**
	 * Preferences helper bound to the application context; a new instance is assigned in onCreate
	 * and again on every onResume.
	 */
	private Prefs _prefs;


	/**
	 * The deprecation suppression covers the showDialog calls made by the help button listeners
	 * below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		_prefs = new Prefs();
		_prefs.setContext(getApplicationContext());
		
		// Each lookup is cast to Button, so every id here must name a Button in the main layout;
		// an id absent from the layout gives null, and the later setOnClickListener call then
		// throws.
		final Button startResWiz = (Button)findViewById(R.id.startResWiz);

		final Button startRotateSectionWiz = (Button)findViewById(R.id.startRotateSectionWiz);

		final Button startSegmentWiz = (Button)findViewById(R.id.startSegmentWiz);

		final Button startAudioSegmentWiz = (Button)findViewById(R.id.startAudioSegmentWiz);

		final Button startCropWiz = (Button)findViewById(R.id.startCropWiz);

		final Button startSoundExWiz = (Button)findViewById(R.id.startSoundExWiz);

		final Button startPicExWiz = (Button)findViewById(R.id.startPicExWiz);

		final Button startAudioTransWiz = (Button)findViewById(R.id.startAudioTransWiz);

		final Button startReencodeAudionWiz = (Button)findViewById(R.id.startReencodeAudionWiz);
		
		final Button startCompressWiz = (Button)findViewById(R.id.startCompressWiz);
		
		final Button startQrotWiz = (Button)findViewById(R.id.startQrotWiz);
		
		final Button startSoundReplaceWiz = (Button)findViewById(R.id.startSoundReplaceWiz);
		
		final Button startEffectsWiz = (Button)findViewById(R.id.startEffectsWiz);
		
		final Button startEffectsWiz2 = (Button)findViewById(R.id.startEffectsWiz2);
				
		final Button startVideoSpeedWiz = (Button)findViewById(R.id.startVideoSpeedWiz);
		
		final Button startVideoMergeWiz = (Button)findViewById(R.id.startVideoMergeWiz);
		
		final Button startVideoMergeSimpleWiz = (Button)findViewById(R.id.startVideoMergeSimpleWiz);
		
		final Button startCutOutWiz = (Button)findViewById(R.id.startCutOutWiz);
		
		final Button startResWizHelp = (Button)findViewById(R.id.startResWizHelp);

        final Button startRotateSectionWizHelp = (Button)findViewById(R.id.startRotateSectionWizHelp);

		final Button startQrotWizHelp = (Button)findViewById(R.id.startQrotWizHelp);
		
		// Not every help id follows the WizHelp pattern: this one and the audio segment and sound
		// replace help buttons use ids ending in Help.
		final Button startSegmentWizHelp = (Button)findViewById(R.id.startSegmentHelp);

		final Button startAudioSegmentWizHelp = (Button)findViewById(R.id.startAudioSegmentHelp);

		final Button startCropWizHelp = (Button)findViewById(R.id.startCropWizHelp);

		final Button startSoundExWizHelp = (Button)findViewById(R.id.startSoundExWizHelp);

		final Button startPicExWizHelp = (Button)findViewById(R.id.startPicExWizHelp);

		final Button startAudioTransWizHelp = (Button)findViewById(R.id.startAudioTransWizHelp);

		final Button startReencodeAudionWizHelp = (Button)findViewById(R.id.startReencodeAudionWizHelp);
		
		final Button startCompressWizHelp = (Button)findViewById(R.id.startCompressWizHelp);
		
		final Button startSoundReplaceWizHelp = (Button)findViewById(R.id.startSoundReplaceHelp);
		
		final Button startEffectsWizHelp = (Button)findViewById(R.id.startEffectsWizHelp);
		
		final Button startEffectsWizHelp2 = (Button)findViewById(R.id.startEffectsWizHelp2);
		
		final Button startVideoSpeedWizHelp = (Button)findViewById(R.id.startVideoSpeedWizHelp);
		
		final Button startVideoMergeWizHelp = (Button)findViewById(R.id.startVideoMergeWizHelp);
		
		final Button startVideoMergeSimpleWizHelp = (Button)findViewById(R.id.startVideoMergeSimpleWizHelp);
		
		final Button startCutOutWizHelp = (Button)findViewById(R.id.startCutOutWizHelp);
		
		_prefs = new Prefs();
		_prefs.setContext(getApplicationContext());

		
		// Every wizard listener follows one pattern, passing the target activity class to
		// startAct, which wraps it in an explicit Intent.
		startRotateSectionWiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAct(RotateSectionWiz.class);
            }
        });

        // Every help listener passes a fixed dialog id to showDialog, which hands that id to the
        // activity's dialog creation; the ids are not sequential (60 here, then 11, 27, 13 and so
        // on), so a new help button needs an id not yet in use.
        startRotateSectionWizHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(60);
            }
        });

		startCropWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(CropWiz.class);
			}
		});
		
		startCropWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(11);
			}
		});

		startQrotWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(QuickRotateWiz.class);
			}
		});
		
		startQrotWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(27);
			}
		});
		
		startSegmentWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(SegmentWiz.class);
			}
		});

		startSegmentWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(13);
			}
		});
		
		startAudioSegmentWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(AudioSegmentWiz.class);
			}
		});

		startAudioSegmentWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(31);
			}
		});

		
		startResWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(ResolutionWiz.class);
			}
		});
		
		startResWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(15);
			}
		});

		startSoundExWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(ExtractSoundWiz.class);
			}
		});
		
		startSoundExWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(17);
			}
		});
		
		startPicExWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(ExtractPicWizard.class);
			}
		});
		
		
		startPicExWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(19);
			}
		});
		

		startAudioTransWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(TransAudioWiz.class);
			}
		});
		
		startAudioTransWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(21);
			}
		});

		startReencodeAudionWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(ReEncodeAudioWiz.class);
			}
		});
		
		startReencodeAudionWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(23);
			}
		});
		
		startCompressWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(CompressWiz.class);
			}
		});
		
		startCompressWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(25);
			}
		});

		
		startSoundReplaceWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(SoundReplaceWiz.class);
			}
		});

		startSoundReplaceWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(29);
			}
		});

		startEffectsWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(EffectsWiz.class);
			}
		});

		startEffectsWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(50);
			}
		});
		
		startEffectsWiz2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(EffectsWiz2.class);
			}
		});

		startEffectsWizHelp2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(56);
			}
		});
		
		startVideoSpeedWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(VideoSpeedWiz.class);
			}
		});

		startVideoSpeedWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(52);
			}
		});

		startVideoMergeWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(VideoMergeWiz.class);
			}
		});

		startVideoMergeWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(54);
			}
		});

		// Two merge wizards sit side by side, VideoMergeWiz and VideoMergeSimpleWiz, each with its
		// own help dialog id (54 and 62).
		startVideoMergeSimpleWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(VideoMergeSimpleWiz.class);
			}
		});

		startVideoMergeSimpleWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(62);
			}
		});

		startCutOutWiz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(CutOutWiz.class);
			}
		});

		startCutOutWizHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(58);
			}
		});

		// from assets to folder
		GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
		
		// Demo media is copied from assets into demoVideoFolder on each onCreate; FileUtils
		// decides whether anything is actually written.
		FileUtils.copyDemosFromAssetsToSDIfNeeded(this, demoVideoFolder);
		
		// Creates the default output folder only when it is missing, so wizards that write there
		// find it; the log line appears only on the run that creates it.
		if(!GeneralUtils.checkIfFolderExists(defaultOutFolder)) {
			GeneralUtils.createFolder(defaultOutFolder);
			Log.d(Prefs.TAG, "defaultOutFolder : " + defaultOutFolder + " created");
		}

		
		
		// check license - only logging the result
		int rc = GeneralUtils.isLicenseValid(getApplicationContext(), workFolder);
		// The check reads workFolder, the same folder the license was copied into above, and no
		// button depends on rc, so the screen loads whatever the result.
		Log.i(Prefs.TAG, "License check RC: " + rc);
	
	} // oncreate.

	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(Prefs.TAG, "Main onResume called");
		// Clearing before re-adding keeps createOptionMenu from appending a second set of the four
		// items on each resume; while _menu is still null, onCreateOptionsMenu adds them when the
		// system first builds the menu.
		if (_menu != null) {
			_menu.clear();
			createOptionMenu();
		}

		// A fresh Prefs replaces the earlier one, so any state held by the old instance, such as
		// its context, is not carried over and setContext is called again.
		_prefs = new Prefs();
		_prefs.setContext(getApplicationContext());


	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(Prefs.TAG, "Main onDestroy()");
	}


	/**
	 * Each add call takes (group, item id, order, title); the item ids 35, 36, 39 and 4 are the
	 * cases onMenuItemSelected handles, and the order values 2 to 5 set the display order.
	 */
	private void createOptionMenu() {

		_menu.add(2, 35, 2, R.string.show_logs)
		.setIcon(android.R.drawable.ic_menu_info_details);

		_menu.add(3, 36, 3, R.string.menu_prefs)
		.setIcon(android.R.drawable.ic_menu_preferences);
		
		_menu.add(4, 39, 4, R.string.menu_tips)
		.setIcon(android.R.drawable.ic_menu_help);

		_menu.add(5, 4, 5, R.string.menu_about)
		.setIcon(android.R.drawable.ic_menu_info_details);

	}

	/** Create the options menu. Called by the system. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The Menu is kept so onResume can clear and rebuild it later; returning true lets the
		// menu be shown.
		_menu = menu;
		createOptionMenu();
		return true;
	}

	/** Called by the system if an options menu item is selected */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		
		case 35:
			Log.d(Prefs.TAG, "show logs selected.");
			// The log viewer is launched the same way as the wizards, through startAct.
			startAct(ShowFileAct.class);

			break;
	
		case 4:
			Log.d(Prefs.TAG, "MENU_ABOUT selected.");
			// The about entry uses the same showDialog path as the help buttons, with dialog id 0.
			showDialog(0);
			break;

		case 36:

			// The settings screen is the Prefs activity itself, started by an explicit Intent.
			Intent i = new Intent(this, Prefs.class);
			startActivity(i);
			
			break;
			
		case 39:

			// launch tips page
			String url = "http://blog.example/tips-and-tricks.html";
			// An implicit ACTION_VIEW intent lets the system choose the app; if no app can handle
			// it, startActivity throws ActivityNotFoundException, which this method does not
			// catch.
			Intent implicitIntent = new Intent(Intent.ACTION_VIEW);
			implicitIntent.setData(Uri.parse(url));
			startActivity(implicitIntent);

			break;

		default:
			break;
		}

		// true is returned for every id, including ids no case matches, which marks the selection
		// as handled.
		return true;
	}


	/**
	 * Takes a raw Class, so any Activity subclass declared in the manifest can be passed; the
	 * class is logged before the explicit Intent is started.
	 */
	private void startAct(Class act) {
		Intent intent = new Intent(this, act);
		Log.d(Prefs.TAG, "Starting act:" + act);
		startActivity(intent);	
	}



} // end main act.
