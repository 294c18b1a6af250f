/*
 * Builds one row per File for FileChooserDialog's list, showing the file's name and a tinted icon
 * background. Folders always get a click handler that calls back into the dialog, and files get
 * one unless grayFiles is set. Grayed files get a fixed color and no handler.
 */
package ui.filelist;

import app.menu.ColorTheme;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import ui.filedialog.FileChooserDialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends ArrayAdapter {
	private Context context;
	private ArrayList files;
	private boolean grayFiles;
	private FileChooserDialog dialog;

	public FileListAdapter(Context c, ArrayList o, FileChooserDialog fcd, boolean gf) {
		super(c, LayoutIds.fileItem, o);
		context = c;
		files = o;
		grayFiles = gf;
		dialog = fcd;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(LayoutIds.fileItem, parent, false);
		File f = (File) files.get(position);
		((TextView) row.findViewById(ViewIds.fileName)).setText(f.getName());
		ColorTheme ct = new ColorTheme(DrawableIds.fileTint);
		if(f.isDirectory()) ct = new ColorTheme(DrawableIds.folderTint);
		// mutate() gives this row its own drawable, so setting its color doesn't change the shared
		// background of other rows.
		GradientDrawable iconBackground = (GradientDrawable)((ImageView) row.findViewById(ViewIds.fileIcon)).getBackground().mutate();
		if(!f.isDirectory() && grayFiles) {
			iconBackground.setColor(0x44444444);
		} else {
			iconBackground.setColor(ct.resolveColor(context));
			((LinearLayout) row.findViewById(ViewIds.fileRow)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				if(f.isDirectory()) {
					// Clears the list this adapter holds before refreshList builds a new list and
					// sets a new adapter.
					files.clear();
					dialog.setCurrentDir(f);
					dialog.refreshList();
				} else {
					// readFile either hands the file to the read listener or reads it itself, and
					// then closes the dialog.
					dialog.readFile(f);
				}
			}});
		}
		return row;
	}
}
