/*
 * Shows a modal folder browser that lists readable, non-hidden subfolders first and then matching
 * files, with each group sorted by full path. refreshList rebuilds the list for currentDir and
 * hands it to a FileListAdapter. Clicking a folder row calls setCurrentDir and then refreshList,
 * and clicking a file row calls readFile. In mode 1, files are grayed and the confirm button
 * reports currentDir to the select listener; in other modes, confirm only closes the dialog. Going
 * up past the root closes the dialog.
 */
package ui.filedialog;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import ui.filelist.FileListAdapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileChooserDialog extends Dialog {
	
	File currentDir = null;

	public interface OnFileSelectedListener {
		public void onFileSelected(File f);	
	}

	public interface OnFileReadListener {
		public void onFileRead(File f);	
	}
	
	private OnFileSelectedListener selectListener = null;
	private OnFileReadListener readListener = null;
	/**
	 * mode is only ever compared with 1 in this class, and filter is matched against lowercased
	 * file names.
	 */
	private int mode = 0; private TextView titleView;
	private String filter = "";
	/*
	Mode 1 selects the current folder; other modes open a file.
	*/

	Context context;

	public FileChooserDialog(Context context, File startDir, int mode, String filter) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before setContentView, and both must come before the
		// findViewById lookups below.
		setContentView(LayoutIds.fileChooser);

		this.mode = mode;
		this.context = context;
		currentDir = startDir;
		this.filter = filter;

		titleView = ((TextView)findViewById(ViewIds.title));
		// pathView is set before refreshList runs, so the first listing already shows the path.
		pathView = ((TextView)findViewById(ViewIds.path));

		setCancelable(false);

		refreshList();

		((ImageButton)findViewById(ViewIds.upButton)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			// At the filesystem root, getParentFile returns null, so the dialog closes instead of
			// refreshing.
			currentDir = currentDir.getParentFile();
			if(currentDir == null) {
				dismiss();
			} else {
				refreshList();
			}
		}});

		if(mode != 1) {
			titleView.setText(ResourceIds.openFileTitle);
			((ImageButton)findViewById(ViewIds.confirmButton)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				dismiss();
			}});
		} else {
			titleView.setText(ResourceIds.selectFolderTitle);
			ImageButton b = ((ImageButton)findViewById(ViewIds.confirmButton));
			b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				if(selectListener != null) {
					selectListener.onFileSelected(currentDir);	
				}
				dismiss();
			}});
			b.setImageResource(DrawableIds.selectIcon);
		}



	}

	private TextView pathView;

	/**
	 * Without a read listener, the file is read fully in 8192-byte chunks, and the dialog closes
	 * even if reading fails. With a listener, the listener gets the File and does its own reading.
	 */
	public void readFile(File f) {
		if(readListener == null) {
			try {
				InputStream ios = new FileInputStream(f);
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					int nRead;
					byte[] buffer = new byte[8192];
					while ((nRead = ios.read(buffer)) != -1) 
						os.write(buffer, 0, nRead);
					os.toByteArray();
				} finally {
					ios.close();
				}
			} catch(IOException e) {
				e.printStackTrace();
			}
			dismiss();
		} else {
			readListener.onFileRead(f);
			dismiss();
		}
	}

	public void refreshList() {

		if(pathView != null) {
			String parent = currentDir.getParent();
			// A null or "/" parent becomes empty so the joined path has exactly one leading slash:
			// /sdcard shows "/sdcard", and the root itself shows "/".
			if(parent == null) parent = "";
			else if(parent.equals("/")) parent = "";
			pathView.setText(parent+"/"+currentDir.getName());
		}

		File[] contents = currentDir.listFiles();
		ArrayList folders = new ArrayList();
		// listFiles returns null when the folder can't be listed, which leaves this group empty.
		if (contents != null) for (File f : contents) if (!f.isHidden() && f.canRead() && f.isDirectory()) folders.add(f);
		Collections.sort(folders, new Comparator() {
			public int compareFiles(File o1, File o2) {
				return o1.toString().compareTo(o2.toString());
			}
			public int compare(Object obj1, Object obj2) {
				return compareFiles((File)obj1, (File)obj2);
			}
		});

		ArrayList files = new ArrayList();
		contents = currentDir.listFiles();
		// Keeps only readable, visible regular files whose lowercased name contains filter; for
		// example, ".txt" keeps "Notes.TXT".
		if (contents != null) for (File f : contents) if (!f.isHidden() && f.canRead() && f.isFile() && (f.isDirectory() || f.getName().toLowerCase().contains(filter))) files.add(f);
		Collections.sort(files, new Comparator() {
			public int compareFiles(File o1, File o2) {
				return o1.toString().compareTo(o2.toString());
			}
			public int compare(Object obj1, Object obj2) {
				return compareFiles((File)obj1, (File)obj2);
			}
		});


		// Folders precede files. A new adapter is set on every refresh, and mode 1 tells it to
		// gray out files.
		ArrayList finalList = new ArrayList();
		finalList.addAll(folders);
		finalList.addAll(files);

		((ListView)findViewById(ViewIds.fileList)).setAdapter(new FileListAdapter(getContext(), finalList, this, (mode == 1 ? true : false)));
	}

	public void setCurrentDir(File f) {
		currentDir = f;
	}

	public void setSelectListener(OnFileSelectedListener onFileSelectedListener) {
		selectListener = onFileSelectedListener;
	}

	public void setReadListener(OnFileReadListener onFileReadListener) {
		readListener = onFileReadListener;
	}

	public void onBackPressed() {
		// Back walks up one folder like the up button, closing the dialog only past the root.
		currentDir = currentDir.getParentFile();
		if(currentDir == null) {
			dismiss();
		} else {
			refreshList();
		}
	}
}
