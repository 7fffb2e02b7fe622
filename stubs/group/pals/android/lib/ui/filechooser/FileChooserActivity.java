/*
 * Stand-in for the file chooser library's activity, which no registry serves: a small working
 * chooser. It lists the folder "rootpath", folders first, then the files that match
 * "regex_filename_filter"; a tap on a folder opens it. It answers RESULT_OK with "results", an
 * ArrayList of LocalFile: the tapped file, the files ticked in pick order ("multi_selection"), or
 * the folder shown (_FilterMode DirectoriesOnly).
 */
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileChooserActivity extends Activity {

	public static final String _FilterMode = "filter_mode";
	public static final String _Results = "results";

	private File folder;
	private boolean foldersOnly;
	private boolean multiSelection;
	private String regex;
	private final ArrayList<File> entries = new ArrayList<File>();
	private final ArrayList<LocalFile> picked = new ArrayList<LocalFile>();
	private ArrayAdapter<String> adapter;
	private TextView folderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		File root = intent.getParcelableExtra("rootpath");
		folder = root != null && root.isDirectory() ? root : new File("/");
		foldersOnly = intent.getSerializableExtra(_FilterMode) == IFileProvider.FilterMode.DirectoriesOnly;
		multiSelection = intent.getBooleanExtra("multi_selection", false);
		regex = intent.getStringExtra("regex_filename_filter");

		folderView = new TextView(this);
		Button okButton = new Button(this);
		okButton.setId(android.R.id.button1);
		okButton.setText(android.R.string.ok);
		okButton.setVisibility(foldersOnly || multiSelection ? View.VISIBLE : View.GONE);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (foldersOnly) {
					picked.add(new LocalFile(folder));
				}
				finishWith(picked);
			}
		});
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File entry = entries.get(position);
				LocalFile file = new LocalFile(entry);
				if (entry.isDirectory()) {
					folder = entry;
					show();
				} else if (!multiSelection) {
					picked.add(file);
					finishWith(picked);
				} else if (!picked.remove(file)) {
					picked.add(file);
				}
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(folderView);
		layout.addView(okButton);
		layout.addView(list);
		setContentView(layout);
		show();
	}

	private void show() {
		folderView.setText(folder.getAbsolutePath());
		entries.clear();
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					entries.add(f);
				}
			}
			for (File f : files) {
				if (f.isFile() && !foldersOnly && (regex == null || f.getName().matches(regex))) {
					entries.add(f);
				}
			}
		}
		adapter.clear();
		for (File f : entries) {
			adapter.add(f.equals(folder.getParentFile()) ? ".." : f.getName() + (f.isDirectory() ? "/" : ""));
		}
	}

	private void finishWith(ArrayList<LocalFile> files) {
		setResult(RESULT_OK, new Intent().putExtra(_Results, files));
		finish();
	}
}
